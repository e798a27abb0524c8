// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen: the chest screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        // The height stays 166 here, but the game sizes the chest screen by the menu's row count.
        super(menu, inventory, title);
    }
}
