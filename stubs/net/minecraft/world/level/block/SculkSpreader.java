// Stand-in for Minecraft's net.minecraft.world.level.block.SculkSpreader: a sculk catalyst's charges. A mob dying near
// the catalyst adds a charge where it died (its experience); each update a charge on a sculk vein uses itself to turn
// the block under it into sculk (SculkVeinBlock.attemptUseCharge), a charge elsewhere grows a vein on the floor it
// lies on, then it moves to a side on the same floor. A charge that finds nothing to do for a while fades.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class SculkSpreader {
    /** Updates a charge may go without turning a block before it fades. */
    private static final int IDLE_UPDATES = 20;

    private final List<Cursor> cursors = new ArrayList<>();

    private static final class Cursor {
        BlockPos pos;
        int charge;
        int idle;

        Cursor(BlockPos pos, int charge) {
            this.pos = pos;
            this.charge = charge;
        }
    }

    public void addCursors(BlockPos pos, int charge) {
        // Unlike the game, which splits a charge into cursors of at most 1000 and keeps no more
        // than 32, this stub adds one uncapped cursor.
        if (charge > 0) cursors.add(new Cursor(pos.immutable(), charge));
    }

    public void updateCursors(LevelAccessor level, BlockPos origin, RandomSource random) {
        for (Cursor cursor : new ArrayList<>(cursors)) {
            BlockState state = level.getBlockState(cursor.pos);
            int before = cursor.charge;
            if (state.getBlock() instanceof SculkVeinBlock vein) {
                cursor.charge = vein.attemptUseCharge(cursor.charge, level, cursor.pos, random, this);
                cursor.pos = next(level, cursor.pos, random);
            } else if (state.isAir() && SculkVeinBlock.canLieOn(level.getBlockState(cursor.pos.below()))) {
                level.setBlock(cursor.pos, Blocks.SCULK_VEIN.defaultBlockState(), Block.UPDATE_ALL);
            } else {
                cursor.pos = next(level, cursor.pos, random);
            }
            cursor.idle = cursor.charge < before ? 0 : cursor.idle + 1;
            if (cursor.charge <= 0 || cursor.pos == null || cursor.idle > IDLE_UPDATES) cursors.remove(cursor);
        }
    }

    /** A side on the same floor (an open or veined place with a solid block below), or null. */
    private static BlockPos next(LevelAccessor level, BlockPos pos, RandomSource random) {
        List<BlockPos> open = new ArrayList<>();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos there = pos.relative(side);
            BlockState state = level.getBlockState(there);
            if ((state.isAir() || state.getBlock() instanceof SculkVeinBlock) && level.getBlockState(there.below()).isSolid()) open.add(there);
        }
        return open.isEmpty() ? null : open.get(random.nextInt(open.size()));
    }
}
