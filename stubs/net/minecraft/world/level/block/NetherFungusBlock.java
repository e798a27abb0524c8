// Stand-in for Minecraft's net.minecraft.world.level.block.NetherFungusBlock: written from the mod's calls only.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherFungusBlock extends Block implements BonemealableBlock {
    public NetherFungusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        // The game needs the matching nylium below; in this stub any block that is not air will
        // do.
        return !level.getBlockState(pos.below()).isAir();
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return random.nextFloat() < 0.4F;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        // The game grows a huge fungus here; this stub sets only one stem block.
        level.setBlock(pos, (state.is(Blocks.WARPED_FUNGUS) ? Blocks.WARPED_STEM : Blocks.CRIMSON_STEM).defaultBlockState(), Block.UPDATE_ALL);
    }
}
