// Stand-in only (no such type in Minecraft): the hopper and shulker box menus: a container in rows of nine above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

abstract class ContainerRowsMenu extends AbstractContainerMenu {
    private final Container container;

    ContainerRowsMenu(@Nullable MenuType<?> menuType, int containerId, Inventory inventory, Container container) {
        // Minecraft's hopper menu calls startOpen here; this stub does not.
        super(menuType, containerId);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        addInventorySlots(inventory, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveBetween(index, container.getContainerSize());
    }
}
