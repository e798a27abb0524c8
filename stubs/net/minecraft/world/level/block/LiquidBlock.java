// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: the block form of a fluid (water, lava); its
// level 0 is a source, 1 to 7 flowing (amount 8 - level), 8 and above falling. Placed or beside a change, lava meeting
// water turns into obsidian (a source) or cobblestone, and over soul soil beside blue ice into basalt; otherwise the
// fluid is ticked after its delay and flows (FlowingFluid). Lava's random ticks reach LavaFluid.randomTick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * This stub is no BucketPickup, unlike Minecraft's, so a bucket takes no source from this block.
 */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    /** Where lava looks for water: above and the four sides (the flow directions, reversed). */
    private static final Direction[] POSSIBLE_FLOW_DIRECTIONS = {Direction.DOWN, Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST};

    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    public FluidState fluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.getSource(false) : level >= 8 ? fluid.getFlowing(8, true) : fluid.getFlowing(8 - level, false);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (shouldSpreadLiquid(level, pos, state)) level.scheduleTick(pos, this, fluid.getTickDelay(level));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (shouldSpreadLiquid(level, pos, state)) level.scheduleTick(pos, this, fluid.getTickDelay(level));
    }

    /** Lava beside water (or over soul soil beside blue ice) sets its block and does not flow; else true. */
    private boolean shouldSpreadLiquid(Level level, BlockPos pos, BlockState state) {
        if (fluid == Fluids.LAVA) {
            boolean soulSoil = level.getBlockState(pos.below()).is(Blocks.SOUL_SOIL);
            for (Direction direction : POSSIBLE_FLOW_DIRECTIONS) {
                BlockPos beside = pos.relative(direction.getOpposite());
                if (level.getFluidState(beside).is(Fluids.WATER)) {
                    Block block = level.getFluidState(pos).isSource() ? Blocks.OBSIDIAN : Blocks.COBBLESTONE;
                    level.setBlockAndUpdate(pos, block.defaultBlockState());
                    level.levelEvent(1501, pos, 0);
                    return false;
                }
                if (soulSoil && level.getBlockState(beside).is(Blocks.BLUE_ICE)) {
                    level.setBlockAndUpdate(pos, Blocks.BASALT.defaultBlockState());
                    level.levelEvent(1501, pos, 0);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        state.getFluidState().tick(level, pos, state);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return state.getFluidState().isRandomlyTicking();
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        state.getFluidState().randomTick(level, pos, random);
    }
}
