// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: water and lava flow, plainly. On its tick a
// flowing fluid takes the level its neighbours give it (one drop-off less than the highest beside it, falling under
// the same fluid, gone with none), then the fluid flows down where it can, else sideways with its level less the
// drop-off (a falling fluid spreads as 7). It flows into air and into blocks without collision (they break, see
// beforeDestroyingBlock), not into another fluid. Water with two sources beside it on solid ground becomes a source.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    protected FlowingFluid(String name) {
        super(name);
    }

    /** The fluid's block (water, lava). */
    protected abstract Block block();

    /** How much the level falls from one block to the next. */
    protected abstract int getDropOff(LevelReader level);

    protected abstract boolean canConvertToSource(ServerLevel level);

    /** What happens to a block the fluid flows into (water drops it, lava burns it). */
    protected abstract void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state);

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return block().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }

    @Override
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluid) {
        if (!fluid.isSource()) {
            FluidState next = getNewLiquid(level, pos);
            if (next.isEmpty()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
            if (!next.equals(fluid)) {
                fluid = next;
                level.setBlock(pos, next.createLegacyBlock(), Block.UPDATE_ALL);
            }
        }
        spread(level, pos, fluid);
    }

    /** The fluid a flowing block holds, from its neighbours. */
    protected FluidState getNewLiquid(ServerLevel level, BlockPos pos) {
        int best = 0;
        int sources = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            FluidState beside = level.getFluidState(pos.relative(d));
            if (!beside.getType().isSame(this)) continue;
            if (beside.isSource()) sources++;
            best = Math.max(best, beside.getAmount());
        }
        if (sources >= 2 && canConvertToSource(level)
                && (level.getBlockState(pos.below()).isSolid() || level.getFluidState(pos.below()).isSourceOfType(this))) {
            return getSource(false);
        }
        if (level.getFluidState(pos.above()).getType().isSame(this)) return getFlowing(8, true);
        int amount = best - getDropOff(level);
        return amount <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(amount, false);
    }

    protected void spread(ServerLevel level, BlockPos pos, FluidState fluid) {
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        FluidState belowFluid = belowState.getFluidState();
        FluidState falling = getFlowing(8, true);
        if (canSpreadTo(belowState, belowFluid, Direction.DOWN, falling)) {
            if (!belowFluid.equals(falling)) spreadTo(level, below, belowState, Direction.DOWN, falling);
            return;
        }
        // Resting on the same fluid, only a source spreads out over it.
        if (!fluid.isSource() && belowFluid.getType().isSame(this)) return;
        int amount = fluid.isFalling() ? 7 : fluid.getAmount() - getDropOff(level);
        if (amount <= 0) return;
        FluidState flowing = getFlowing(amount, false);
        // Every open side gets the fluid here; Minecraft sends it only toward the sides with the
        // shortest way to a drop.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos to = pos.relative(d);
            BlockState state = level.getBlockState(to);
            FluidState there = state.getFluidState();
            if (canSpreadTo(state, there, d, flowing) && (there.isEmpty() || there.getAmount() < amount)) {
                spreadTo(level, to, state, d, flowing);
            }
        }
    }

    /** Whether the fluid may go into the block: air, a block without collision, or its own flowing fluid. */
    protected boolean canSpreadTo(BlockState state, FluidState there, Direction direction, FluidState fluid) {
        if (!there.isEmpty()) return there.getType().isSame(this) && !there.isSource();
        // Minecraft also lets fluid into blocks that can hold it, such as slabs, and checks the
        // shapes between blocks; not here.
        return state.isAir() || !state.blocksMotion() && !state.is(Blocks.SUGAR_CANE) && !(state.getBlock() instanceof LiquidBlock);
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock)) beforeDestroyingBlock(level, pos, state);
        level.setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }
}
