// Stand-in for Minecraft's net.minecraft.world.inventory.LecternMenu: the menu of a lectern holding a book.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class LecternMenu extends PlainMenu {
    public LecternMenu(int containerId, Inventory inventory) {
        super(MenuType.LECTERN, containerId);
    }
}
