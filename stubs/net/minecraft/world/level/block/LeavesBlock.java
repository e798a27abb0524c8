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

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DISTANCE, 7).setValue(PERSISTENT, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DISTANCE, PERSISTENT, WATERLOGGED);
    }

    /** The distance to a log a neighbouring state gives: 0 for a log, its distance for leaves, else none. */
    public static java.util.OptionalInt getOptionalDistanceAt(BlockState state) {
        if (state.is(net.minecraft.tags.BlockTags.LOGS)) return java.util.OptionalInt.of(0);
        return state.hasProperty(DISTANCE) ? java.util.OptionalInt.of(state.getValue(DISTANCE)) : java.util.OptionalInt.empty();
    }
}
