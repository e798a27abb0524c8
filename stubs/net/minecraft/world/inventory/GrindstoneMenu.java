// Stand-in for Minecraft's net.minecraft.world.inventory.GrindstoneMenu: the menu of a grindstone (two inputs and a result).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class GrindstoneMenu extends PlainMenu {
    public GrindstoneMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        addInputsAndResultSlots();
    }
}
