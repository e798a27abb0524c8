// Stand-in for Minecraft's net.minecraft.world.level.material.LavaFluid: lava flows every 30 ticks (10 in the nether),
// losing two levels a block (one in the nether); flowing down into water it turns the water into stone. Its random
// tick would light fires; the stand-in has no fire, so it does nothing more.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LavaFluid extends FlowingFluid {
    public LavaFluid() {
        super("lava");
    }

    private static boolean nether(LevelReader level) {
        // Minecraft tests for an ultra-warm dimension type instead of the Nether key.
        return level instanceof Level l && l.dimension() == Level.NETHER;
    }

    @Override
    protected Block block() {
        return Blocks.LAVA;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return nether(level) ? 10 : 30;
    }

    @Override
    protected int getDropOff(LevelReader level) {
        return nether(level) ? 1 : 2;
    }

    @Override
    protected boolean canConvertToSource(ServerLevel level) {
        // Minecraft follows a game rule here, off by default.
        return false;
    }

    @Override
    protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    /** Lava may also fall into water, which it turns into stone. */
    @Override
    protected boolean canSpreadTo(BlockState state, FluidState there, Direction direction, FluidState fluid) {
        return direction == Direction.DOWN && there.is(Fluids.WATER) || super.canSpreadTo(state, there, direction, fluid);
    }

    @Override
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        if (direction == Direction.DOWN && level.getFluidState(pos).is(Fluids.WATER)) {
            if (state.getBlock() instanceof LiquidBlock) level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            return;
        }
        super.spreadTo(level, pos, state, direction, fluid);
    }

    @Override
    protected void randomTick(ServerLevel level, BlockPos pos, FluidState fluid, RandomSource random) {
    }

    @Override
    protected boolean isRandomlyTicking() {
        return true;
    }
}
