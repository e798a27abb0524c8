package no.garnera.ultimateskyblock.raid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.grave.GraveSite;

import org.jspecify.annotations.Nullable;

/** Raid camp placement: a plank platform off the island with a gangway back to it. */
public final class RaidCamp {
    public record Plan(List<BlockPos> platform, List<BlockPos> gangway, BlockPos banner,
                       List<BlockPos> spots) {
    }

    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private RaidCamp() {
    }

    /**
     * Picks the side where solid ground reaches least far, places a 5x5 platform beyond it and a
     * gangway back towards the ground. Returns null when the platform or gangway does not fit.
     */
    public static @Nullable Plan plan(BlockPos ground, GraveSite.Lookup world, int minDist, int maxDist) {
        Direction best = null;
        int bestReach = Integer.MAX_VALUE;
        for (Direction dir : SIDES) {
            int reach = 0;
            // Reach is the farthest sturdy block out to maxDist, even when there are gaps before
            // it.
            for (int t = 1; t <= maxDist; t++)
                if (world.sturdy(ground.relative(dir, t))) reach = t;
            // The test is strict, so on a tie the earlier side in north, east, south, west order
            // is kept.
            if (reach < bestReach) {
                best = dir;
                bestReach = reach;
            }
        }
        if (best == null) return null;
        // For example, with minDist 10 and reach 3, dist is max(14, 11) = 14. Limiting dist to
        // maxDist-3 keeps the platform's far edge (dist+2) within maxDist-1.
        int dist = Math.max(minDist + 4, bestReach + 8);
        if (dist > maxDist - 3) return null;
        BlockPos centre = ground.relative(best, dist);
        List<BlockPos> platform = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos pos = centre.offset(dx, 0, dz);
                // A single occupied cell anywhere in the 5x5 rejects the whole plan.
                if (!world.free(pos)) return null;
                platform.add(pos);
            }
        List<BlockPos> gangway = new ArrayList<>();
        // The gangway runs from just past the reach up to dist-3, next to the platform's near edge
        // at dist-2. Sturdy blocks are skipped, and anything else that is not free rejects the
        // plan.
        for (int t = bestReach + 1; t < dist - 2; t++) {
            BlockPos pos = ground.relative(best, t);
            if (world.free(pos)) gangway.add(pos);
            else if (!world.sturdy(pos)) return null;
        }
        List<BlockPos> spots = new ArrayList<>();
        // Spots sit on top of the 24 platform cells other than the centre, which is reserved for
        // the banner two blocks above it.
        for (BlockPos pos : platform) if (!pos.equals(centre)) spots.add(pos.above());
        return new Plan(List.copyOf(platform), List.copyOf(gangway), centre.above(2), List.copyOf(spots));
    }

    /** Lays up to count planks from the front of the queue, skipping positions that are not air. */
    public static List<BlockPos> lay(ServerLevel level, List<BlockPos> queue, int count) {
        List<BlockPos> laid = new ArrayList<>();
        for (int i = 0; i < count && !queue.isEmpty(); i++) {
            // This consumes the caller's queue. A position that is not air still uses up one of
            // the count.
            BlockPos pos = queue.removeFirst();
            if (level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
                laid.add(pos);
            }
        }
        return laid;
    }

    /** Clears laid positions that still hold spruce planks. */
    public static void remove(ServerLevel level, List<BlockPos> laid) {
        for (BlockPos pos : laid) {
            BlockState state = level.getBlockState(pos);
            // Only spruce planks are cleared, so anything that has replaced a laid plank is left
            // alone.
            if (state.is(Blocks.SPRUCE_PLANKS))
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
