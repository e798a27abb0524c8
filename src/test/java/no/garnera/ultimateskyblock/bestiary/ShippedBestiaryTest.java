/*
 * Loads the shipped bestiary data into a temporary server and records sighted kinds in the team's
 * distinct set under Sightings.SET. It checks which kind HuntBoard.draw can pick as a contract.
 */
package no.garnera.ultimateskyblock.bestiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.team.TeamState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped bestiary pages: the hunt board draws its contracts from the sighted kinds that have one. */
class ShippedBestiaryTest {

    @TempDir
    Path world;

    @Test
    void theHuntBoardDrawsASightedKindButNeverALegend() {
        MinecraftServer server = new MinecraftServer(world);
        BestiaryData.load(server);
        TeamState.get(server).addDistinct(Sightings.SET, "minecraft:ender_dragon");
        // With only the ender dragon sighted, nothing can be drawn.
        assertNull(HuntBoard.draw(server, HuntBoardState.get(server), 0));
        TeamState.get(server).addDistinct(Sightings.SET, "minecraft:zombie");
        // Once a zombie is sighted, the zombie is drawn.
        assertEquals("minecraft:zombie", HuntBoard.draw(server, HuntBoardState.get(server), 0).kind());
    }
}
