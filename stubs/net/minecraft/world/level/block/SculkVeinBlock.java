// Stand-in for Minecraft's net.minecraft.world.level.block.SculkVeinBlock: a sculk vein, lying on the block below it.
// A sculk spreader's charge reaching it turns that block into sculk (attemptPlaceSculk). The stand-in has no sculk
// catalyst, so no charge comes.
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

    private boolean attemptPlaceSculk(SculkSpreader spreader, LevelAccessor level, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        BlockState there = level.getBlockState(below);
        if (!there.isSolid() || there.is(Blocks.SCULK) || there.getBlock() instanceof EntityBlock) return false;
        level.setBlock(below, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }
}
