package no.garnera.ultimateskyblock.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Drops for decaying leaves. A leaf with solid ground somewhere below drops where it is; a leaf
 * floating over the void drops on the nearest column within reach, so its items are not lost.
 */
public final class LeafDecay {

    /**
     * Horizontal search radius for a landing column.
     */
    static final int REACH = 8;

    /**
     * How far below the leaf a landing column may be.
     */
    static final int DEPTH = 32;

    private LeafDecay() {
    }

    /**
     * Spawns the leaf's drops at its landing spot when block drops are on, then runs the block's
     * after-break effects.
     */
    public static void drop(ServerLevel level, BlockPos pos, BlockState leaf) {
        // With block drops off, nothing spawns, but the after-break effects below still run.
        if (level.getGameRules().get(GameRules.BLOCK_DROPS)) {
            BlockPos at = landing(level, pos);
            // no breaking entity.
            List<net.minecraft.world.item.ItemStack> drops = Block.getDrops(leaf, level, pos, null);
            for (var drop : drops) {
                if (!drop.isEmpty()) {
                    // centered on the landing block, no initial motion, default pickup delay.
                    ItemEntity entity = new ItemEntity(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                            drop, 0.0, 0.0, 0.0);
                    entity.setDefaultPickUpDelay();
                    level.addFreshEntity(entity);
                }
            }
        }
        // Passed an empty tool stack, so tool-based after-break effects do not apply.
        leaf.spawnAfterBreak(level, pos, net.minecraft.world.item.ItemStack.EMPTY, true);
    }

    /**
     * Where a drop should land: the leaf's own position if any solid block lies below it, otherwise
     * the top of the nearest column within {@link #REACH} and {@link #DEPTH}, the higher top winning
     * ties; the leaf's position if none fits.
     */
    public static BlockPos landing(ServerLevel level, BlockPos pos) {
        Heightmap.Types surface = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        BlockPos.MutableBlockPos cursor = pos.mutable();
        // Scans down to the lowest build height; any opaque block below means the drops land in
        // place.
        while (cursor.move(0, -1, 0).getY() >= level.getMinY()) {
            if (surface.isOpaque().test(level.getBlockState(cursor))) return pos;
        }
        BlockPos best = pos;
        int bestDistance = Integer.MAX_VALUE;
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                int x = pos.getX() + dx, z = pos.getZ() + dz;
                int top = level.getHeight(surface, x, z);
                // Skips void columns and tops above the leaf or more than DEPTH below it, e.g. a
                // leaf at y=100 accepts tops from 68 to 100.
                if (top <= level.getMinY() || top > pos.getY() || top < pos.getY() - DEPTH) continue;
                // Squared distance is enough for ranking; (3,4) scores 25 and beats (5,1) at 26.
                int distance = dx * dx + dz * dz;
                if (distance < bestDistance || distance == bestDistance && top > best.getY()) {
                    best = new BlockPos(x, top, z);
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

}
