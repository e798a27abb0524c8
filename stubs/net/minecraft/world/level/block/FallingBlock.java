// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock: sand, gravel, an anvil: placed, or when a
// neighbour changes, with nothing solid below it falls two ticks later as a FallingBlockEntity, and lands (onLand).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, 2);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        level.scheduleTick(pos, this, 2);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isFree(level.getBlockState(pos.below())) && pos.getY() > level.getMinY()) FallingBlockEntity.fall(level, pos, state);
    }

    /** Air, a fluid or a replaceable block lets a falling block through. */
    public static boolean isFree(BlockState state) {
        // Fire does not count here, but the game's check also lets a falling block through fire.
        return state.isAir() || state.getBlock() instanceof LiquidBlock || state.canBeReplaced();
    }

    /** The falling block has landed and stands at the position, where the replaced state was. */
    public void onLand(Level level, BlockPos pos, BlockState state, BlockState replaced, FallingBlockEntity falling) {
    }
}
