// Stand-in for Minecraft's net.minecraft.world.inventory.ShulkerBoxMenu: the menu of a shulker box.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    private final Container container;

    public ShulkerBoxMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(27));
    }

    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(null, containerId);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int size = container.getContainerSize();
        boolean moved = index < size ? moveItemStackTo(stack, size, slots.size(), true) : moveItemStackTo(stack, 0, size, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
