package no.garnera.ultimateskyblock.auto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import no.garnera.ultimateskyblock.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sleeping copper hopper wakes when the block above it changes. */
class CopperHopperWakeStartTest {
    @TempDir
    Path dir;

    @Test
    void aCopperHopperAsleepUnderStonePassesDownTheItemsOfAChestThatTakesTheStonesPlace() throws Exception {
        // Off the island (the player stands at 9 64 9): a chest, a copper hopper over it with a filter of 1 cobblestone,
        // and stone over that. Holding only what it keeps, under a full block with no container, the hopper sleeps.
        // Then a chest of 12 cobblestone takes the stone's place: only the block above changed, so that must wake it.
        String out = Launch.run(dir, "/setblock 20 69 20 minecraft:chest\n"
                + "/setblock 20 70 20 ultimateskyblock:copper_hopper{Items:[{Slot:0b,id:\"minecraft:cobblestone\",count:1}]}\n"
                + "/setblock 20 71 20 minecraft:stone\n/tick sprint 20\n"
                + "/setblock 20 71 20 minecraft:chest{Items:[{Slot:0b,id:\"minecraft:cobblestone\",count:12}]}\n"
                + "/tick sprint 200\n@use 20 69 20\n@menu 0\n", "--server");
        // All 12 went through into the chest below (the hopper keeps its own one).
        assertTrue(out.substring(out.indexOf("> @menu 0")).startsWith("> @menu 0\n[menu] carried: 12 block.minecraft.cobblestone"), out);
    }
}
