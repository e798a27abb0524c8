// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the menu of a player's own inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        for (int i = 0; i < 36; i++) {
            addSlot(new Slot(inventory, (i + 9) % 36, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
        }
    }

    /** The stand-in has no client to sync to. */
    public void sendAllDataToRemote() {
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
