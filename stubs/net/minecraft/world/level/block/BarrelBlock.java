// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock: a vanilla block whose block entity is a BarrelBlockEntity; using it opens its menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlock extends BaseEntityBlock {
    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }

    /** Using it opens its container's menu (on the server). */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        // Awards no open-barrel stat and angers no piglins, unlike the game.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof net.minecraft.world.MenuProvider menu) player.openMenu(menu);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
