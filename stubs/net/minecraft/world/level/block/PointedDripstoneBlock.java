// Stand-in for Minecraft's net.minecraft.world.level.block.PointedDripstoneBlock: a stalactite hanging from a block with
// water or lava on top drips it, on random ticks (lava 1 in 17, water about 1 in 6), into an empty cauldron up to 11
// blocks below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class PointedDripstoneBlock extends Block {
    public PointedDripstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only a stalactite hanging straight from its root drips, and none grows, unlike
        // Minecraft's.
        BlockPos root = pos.above();
        if (level.getBlockState(root).isAir() || level.getBlockState(root).getBlock() instanceof LiquidBlock) return;
        FluidState above = level.getFluidState(root.above());
        if (!above.isSource()) return;
        Fluid fluid = above.getType();
        float chance = fluid == Fluids.LAVA ? 0.05859375F : fluid == Fluids.WATER ? 0.17578125F : 0.0F;
        if (random.nextFloat() >= chance) return;
        for (int down = 1; down <= 11; down++) {
            BlockPos at = pos.below(down);
            BlockState there = level.getBlockState(at);
            if (there.getBlock() instanceof CauldronBlock) {
                CauldronBlock.drip(there, level, at, fluid);
                return;
            }
            if (!there.isAir()) return;
        }
    }
}
