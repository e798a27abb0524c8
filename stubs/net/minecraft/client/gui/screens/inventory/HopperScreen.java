// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.HopperScreen: the hopper's screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.HopperMenu;

public class HopperScreen extends AbstractContainerScreen<HopperMenu> {
    public HopperScreen(HopperMenu menu, Inventory inventory, Component title) {
        // The game's hopper screen is 133 high, but this one keeps the default 166.
        super(menu, inventory, title);
    }
}
