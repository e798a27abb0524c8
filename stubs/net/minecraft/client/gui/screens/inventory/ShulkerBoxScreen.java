// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ShulkerBoxMenu;

public class ShulkerBoxScreen extends AbstractContainerScreen<ShulkerBoxMenu> {
    public ShulkerBoxScreen(ShulkerBoxMenu menu, Inventory inventory, Component title) {
        // The game makes this screen one pixel taller, at 167, but here it stays 166.
        super(menu, inventory, title);
    }
}
