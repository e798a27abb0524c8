package no.garnera.ultimateskyblock.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import no.garnera.ultimateskyblock.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A powered crafter crafts only what the level allows: the open tally, but not the copper hopper a new world locks. */
class CrafterGateStartTest {
    @TempDir
    Path dir;

    /**
     * Each crafter's grid sits in its own block entity, and 20 sprinted ticks give both powered
     * crafters time to fire.
     */
    @Test
    void aPoweredCrafterCraftsAnOpenRecipeAndNothingThatIsLocked() throws Exception {
        // Two crafters east of the player (9 64 9), each facing north into a chest and powered by its own redstone block:
        // the copper hopper's grid at 13 64 10, the tally's at 13 64 13.
        String out = Launch.run(dir, "/setblock 13 64 10 minecraft:crafter{Items:[{Slot:0b,id:\"minecraft:hopper\",count:1},"
                + "{Slot:8b,id:\"minecraft:copper_ingot\",count:1}]}\n/setblock 13 64 9 minecraft:chest\n"
                + "/setblock 13 64 13 minecraft:crafter{Items:[{Slot:0b,id:\"minecraft:chest\",count:1},"
                + "{Slot:4b,id:\"minecraft:comparator\",count:1}]}\n/setblock 13 64 12 minecraft:chest\n"
                + "/setblock 14 64 10 minecraft:redstone_block\n/setblock 14 64 13 minecraft:redstone_block\n/tick sprint 20\n"
                + "@use 13 64 9\n@menu 0\n@use 13 64 12\n@menu 0\n", "--server");
        // Taking each chest's first slot shows what reached it.
        assertEquals("[menu] carried: nothing", carried(out, "> @use 13 64 9\n"), out);
        // The locked copper hopper grid yields nothing, while the open tally grid yields one.
        assertEquals("[menu] carried: 1 Tally", carried(out, "> @use 13 64 12\n"), out);
    }

    /** The first "[menu] carried:" line after the marker. */
    private static String carried(String out, String marker) {
        // The search starts at the marker, so each chest's line is read, not the first one in the
        // whole output.
        int at = out.indexOf("[menu] carried: ", out.indexOf(marker));
        // If no carried line follows the marker, at is -1 and substring throws.
        return out.substring(at, out.indexOf('\n', at));
    }
}
