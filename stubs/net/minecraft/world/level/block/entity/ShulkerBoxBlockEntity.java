// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity: a vanilla container block entity with 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends RandomizableContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SHULKER_BOX, pos, state, 27);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.shulkerBox");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // A plain chest menu, unlike Minecraft's ShulkerBoxMenu, whose slots refuse shulker boxes.
        return net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, this);
    }
}
