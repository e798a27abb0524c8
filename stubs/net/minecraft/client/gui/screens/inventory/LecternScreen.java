// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.LecternScreen: the book on a lectern, read.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;

public class LecternScreen extends BookViewScreen implements MenuAccess<LecternMenu> {
    private final LecternMenu menu;

    public LecternScreen(LecternMenu menu, Inventory inventory, Component title) {
        super(List.of());
        this.menu = menu;
    }

    @Override
    public LecternMenu getMenu() {
        return menu;
    }
}
