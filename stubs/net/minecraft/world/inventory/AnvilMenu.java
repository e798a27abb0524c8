// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: the menu of an anvil (two inputs and a result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        SimpleContainer slotsOf = new SimpleContainer(3);
        for (int i = 0; i < 3; i++) addSlot(new Slot(slotsOf, i, 27 + i * 49, 47));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
