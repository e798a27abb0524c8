// Stand-in for Minecraft's net.minecraft.world.level.block.TntBlock: powered, TNT goes off at once (no fuse entity in
// the stand-in) with an explosion of power 4.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TntBlock extends Block {
    public TntBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level.hasNeighborSignal(pos)) explode(level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (level.hasNeighborSignal(pos)) explode(level, pos);
    }

    private static void explode(Level level, BlockPos pos) {
        level.removeBlock(pos, false);
        level.explode(null, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 4.0F, false, Level.ExplosionInteraction.TNT);
    }
}
