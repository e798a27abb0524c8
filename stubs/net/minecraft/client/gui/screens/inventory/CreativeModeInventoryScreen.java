// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        // The game's creative screen uses its own item picker menu, not the player's inventory
        // menu as here.
        super(player.inventoryMenu, player.getInventory(), Component.empty());
    }
}
