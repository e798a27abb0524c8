/*
 * Marks one position as player-placed and checks how drops spawned there are treated. placedDrops
 * opens tainting for that position, an item entity is spawned, taintingEnd closes it, and tainted
 * then reports on the entity. A second placedDrops at the same spot returns false, and a drop
 * spawned then is not tainted.
 */
package no.garnera.ultimateskyblock.tally;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.skill.PlacedBlocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the drops of player-placed blocks: they are never tallied, other blocks' drops are. */
class PlacedDropsTest {

    @TempDir
    Path world;

    @Test
    void dropsOfAPlacedBlockAreTaintedOnce() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // LoopGuard is registered after the server starts and before any drop is spawned.
        LoopGuard.register();
        ServerLevel level = server.overworld();
        BlockPos kelp = new BlockPos(0, 60, 0);
        PlacedBlocks.mark(level, kelp);

        assertTrue(LoopGuard.placedDrops(level, kelp));
        ItemEntity placed = drop(level);
        // taintingEnd must come after the drop: only the entity added between placedDrops and this
        // call is expected to be tainted.
        LoopGuard.taintingEnd();
        assertTrue(LoopGuard.tainted(placed));
        assertFalse(LoopGuard.placedDrops(level, kelp));           // the mark went with the block
        assertFalse(LoopGuard.tainted(drop(level)));
    }

    private static ItemEntity drop(ServerLevel level) {
        // Each drop is a diamond at the same spot; only its timing relative to placedDrops and
        // taintingEnd differs.
        ItemEntity item = new ItemEntity(level, 0.5, 60, 0.5, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(item);
        return item;
    }
}
