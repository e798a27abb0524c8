// Stand-in for Minecraft's net.minecraft.world.level.block.PitcherCropBlock: written from the mod's calls only.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The game's pitcher crop also has a property for its upper or lower half; only AGE is kept here.
 */
public class PitcherCropBlock extends Block implements BonemealableBlock {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.AGE_4;

    public PitcherCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /** One random tick in five grows the crop one age. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        if (age < 4 && random.nextInt(5) == 0) level.setBlock(pos, state.setValue(AGE, age + 1), Block.UPDATE_CLIENTS);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        // The game accepts bone meal on an unripe crop; in this stub every target is refused and
        // performBonemeal does nothing.
        return false;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return false;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        
    }
}
