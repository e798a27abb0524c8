// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LeavesBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * This stub sets no placement state; Minecraft marks leaves a player places PERSISTENT, so
     * they never decay.
     */
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DISTANCE, 7).setValue(PERSISTENT, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DISTANCE, PERSISTENT, WATERLOGGED);
    }

    /** Leaves out of reach of any log (distance 7) and not placed by a player decay. */
    protected boolean decaying(BlockState state) {
        return !state.getValue(PERSISTENT) && state.getValue(DISTANCE) == 7;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return decaying(state);
    }

    /** Decaying leaves drop what they hold and go. */
    @Override
    protected void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
        if (decaying(state)) {
            dropResources(state, level, pos, null);
            level.removeBlock(pos, false);
        }
    }

    /** The scheduled tick after a neighbour changed: the leaves take their distance to a log anew. */
    @Override
    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
        level.setBlock(pos, state.setValue(DISTANCE, distanceAt(level, pos)), Block.UPDATE_ALL);
    }

    @Override
    protected void neighborChanged(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (distanceAt(level, pos) != state.getValue(DISTANCE)) level.scheduleTick(pos, this, 1);
    }

    private static int distanceAt(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        int distance = 7;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            distance = Math.min(distance, getOptionalDistanceAt(level.getBlockState(pos.relative(d))).orElse(7) + 1);
        }
        return distance;
    }

    /** The distance to a log a neighbouring state gives: 0 for a log, its distance for leaves, else none. */
    public static java.util.OptionalInt getOptionalDistanceAt(BlockState state) {
        if (state.is(net.minecraft.tags.BlockTags.LOGS)) return java.util.OptionalInt.of(0);
        return state.hasProperty(DISTANCE) ? java.util.OptionalInt.of(state.getValue(DISTANCE)) : java.util.OptionalInt.empty();
    }
}
