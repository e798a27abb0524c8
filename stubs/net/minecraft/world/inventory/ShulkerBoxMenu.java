// Stand-in for Minecraft's net.minecraft.world.inventory.ShulkerBoxMenu: the menu of a shulker box.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends ContainerRowsMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(27));
    }

    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        // Passes a null menu type, where Minecraft's class uses MenuType.SHULKER_BOX.
        super(null, containerId, inventory, container);
    }
}
