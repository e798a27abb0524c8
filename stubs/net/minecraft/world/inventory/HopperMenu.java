// Stand-in for Minecraft's net.minecraft.world.inventory.HopperMenu: the menu of a hopper.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends ContainerRowsMenu {
    public HopperMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(5));
    }

    /**
     * No startOpen or size check, unlike Minecraft's.
     */
    public HopperMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.HOPPER, containerId, inventory, container);
    }
}
