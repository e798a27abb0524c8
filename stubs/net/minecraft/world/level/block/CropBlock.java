// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: written from the mod's calls only.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CropBlock extends Block implements BonemealableBlock {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return MAX_AGE;
    }

    public int getAge(BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), age);
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        level.setBlock(pos, getStateForAge(Math.min(getMaxAge(), getAge(state) + 2 + random.nextInt(4))), Block.UPDATE_CLIENTS);
    }

    /** A crop stands on farmland, lit enough. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return hasSufficientLight(level, pos) && level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    protected static boolean hasSufficientLight(LevelReader level, BlockPos pos) {
        return level.getRawBrightness(pos, 0) >= 8;
    }

    /** In light of 9 or more a crop not yet ripe grows one age, at odds its soil gives (on farmland 1 in 13). */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getRawBrightness(pos, 0) < 9 || isMaxAge(state)) return;
        float speed = level.getBlockState(pos.below()).is(Blocks.FARMLAND) ? 2.0F : 1.0F;
        if (random.nextInt((int) (25.0F / speed) + 1) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), Block.UPDATE_CLIENTS);
    }

    /** A crop that can no longer stand (its farmland gone, too dark) breaks and drops. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (!canSurvive(state, level, pos)) level.destroyBlock(pos, true);
    }
}
