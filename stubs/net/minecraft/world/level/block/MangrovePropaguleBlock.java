// Stand-in for Minecraft's net.minecraft.world.level.block.MangrovePropaguleBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.LevelReader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class MangrovePropaguleBlock extends SaplingBlock {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;

    public MangrovePropaguleBlock(BlockBehaviour.Properties properties) {
        super(net.minecraft.world.level.block.grower.TreeGrower.MANGROVE, properties);
        registerDefaultState(stateDefinition.any().setValue(HANGING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This stub has no AGE or WATERLOGGED, unlike Minecraft's propagule, whose hanging form
        // ages on random ticks.
        builder.add(STAGE, HANGING);
    }

    /** A propagule on the ground grows as a sapling does; a hanging one does not grow into a tree. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.getValue(HANGING) && level.getRawBrightness(pos.above(), 0) >= 9 && random.nextInt(7) == 0) {
            advanceTree(level, pos, state, random);
        }
    }

    /** A propagule also takes clay; a hanging one needs mangrove leaves above instead. */
    @Override
    protected boolean mayPlaceOn(BlockState below) {
        return super.mayPlaceOn(below) || below.is(Blocks.CLAY);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(HANGING)) {
            var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.above()).getBlock());
            return id != null && id.getPath().equals("mangrove_leaves");
        }
        return super.canSurvive(state, level, pos);
    }
}
