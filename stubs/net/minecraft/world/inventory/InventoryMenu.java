// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the menu of a player's own inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends PlainMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addInventorySlots(inventory, 84);
    }

    /** The stand-in has no client to sync to. */
    public void sendAllDataToRemote() {
    }
}
