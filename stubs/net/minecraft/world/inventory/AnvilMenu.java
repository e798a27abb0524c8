// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: the menu of an anvil (two inputs and a result).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends PlainMenu {
    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        addInputsAndResultSlots();
    }
}
