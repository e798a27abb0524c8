// Stand-in for Minecraft's net.minecraft.world.level.block.SculkVeinBlock: a sculk vein, lying on the block below it.
// A sculk catalyst's charge reaching it (SculkSpreader, attemptUseCharge) turns that block into sculk
// (attemptPlaceSculk), using one of the charge; the vein is then taken into the sculk.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SculkVeinBlock extends MultifaceBlock {
    public SculkVeinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether a vein can lie on the block: a solid one that is not sculk yet and holds no block entity. */
    static boolean canLieOn(BlockState state) {
        return state.isSolid() && !state.is(Blocks.SCULK) && !(state.getBlock() instanceof EntityBlock);
    }

    /** A charge on this vein: the block under it turns into sculk for one of the charge; what is left is returned. */
    public int attemptUseCharge(int charge, LevelAccessor level, BlockPos pos, RandomSource random, SculkSpreader spreader) {
        if (charge <= 0 || !attemptPlaceSculk(spreader, level, pos, random)) return charge;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return charge - 1;
    }

    private boolean attemptPlaceSculk(SculkSpreader spreader, LevelAccessor level, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        if (!canLieOn(level.getBlockState(below))) return false;
        level.setBlock(below, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }
}
