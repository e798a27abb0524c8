/*
 * Starts a test server in a temporary world, marks two neighbouring blocks as placed, then replays
 * a one-block eastward piston push through Skills.onPistonMove and checks where the marks end up.
 */
package no.garnera.ultimateskyblock.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards placed marks under pistons: a pushed row keeps its marks, a mark pushed into another's old place survives. */
class PistonMarksTest {

    @TempDir
    Path world;

    @Test
    void placedMarksFollowThePushedBlocks() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        BlockPos first = new BlockPos(0, 100, 0);
        BlockPos second = first.east();
        PlacedBlocks.mark(level, first);
        PlacedBlocks.mark(level, second);

        // Both marks shift one block east: first ends up with no mark, second keeps a mark because
        // first's mark moved into it, and second's own mark lands on second.east().
        Skills.onPistonMove(level, List.of(first, second), Direction.EAST);
        assertFalse(PlacedBlocks.isPlaced(level, first));
        assertTrue(PlacedBlocks.isPlaced(level, second));
        assertTrue(PlacedBlocks.isPlaced(level, second.east()));
    }
}
