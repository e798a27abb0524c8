// Stand-in for Minecraft's net.minecraft.world.SimpleMenuProvider: a menu provider from a constructor and a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

public record SimpleMenuProvider(MenuConstructor menuConstructor, Component title) implements MenuProvider {
    @Override
    public Component getDisplayName() {
        return title;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return menuConstructor.createMenu(containerId, inventory, player);
    }
}
