// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock: written from the mod's calls only.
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

public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    protected final net.minecraft.world.level.block.grower.TreeGrower treeGrower;

    public SaplingBlock(net.minecraft.world.level.block.grower.TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(properties);
        this.treeGrower = treeGrower;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    /** In light of 9 or more above it, one random tick in seven moves the sapling on. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // getRawBrightness with 0 ignores night darkening, so saplings under open sky still grow
        // at night, while the game uses the time-darkened light level.
        if (level.getRawBrightness(pos.above(), 0) >= 9 && random.nextInt(7) == 0) advanceTree(level, pos, state, random);
    }

    /** Moves the sapling one stage on, and grows its tree once it is at the last stage. */
    public void advanceTree(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.util.RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_NONE);
        } else {
            treeGrower.growTree(level, level.getChunkSource().getGenerator(), pos, state, random);
        }
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return random.nextFloat() < 0.45F;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        advanceTree(level, pos, state, random);
    }

    /** The soil a sapling can stand on: the dirt family and farmland. */
    protected boolean mayPlaceOn(BlockState below) {
        // Only these six blocks pass; the game checks its dirt tag, which also holds coarse dirt,
        // podzol and rooted dirt.
        return below.is(Blocks.DIRT) || below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.FARMLAND)
                || below.is(Blocks.MOSS_BLOCK) || below.is(Blocks.PALE_MOSS_BLOCK) || below.is(Blocks.MUDDY_MANGROVE_ROOTS);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return mayPlaceOn(level.getBlockState(pos.below()));
    }
}
