// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: rows of a container above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    ChestMenu(MenuType<?> type, int containerId, Inventory inventory, int rows) {
        this(type, containerId, inventory, new SimpleContainer(9 * rows), rows);
    }

    /**
     * Unlike Minecraft's ChestMenu, this neither checks the container's size against the rows nor
     * calls container.startOpen, and no removed override calls stopOpen.
     */
    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        int top = 18 + rows * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, top + 58));
        }
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, container, 3);
    }

    public static ChestMenu sixRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x6, containerId, inventory, container, 6);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveBetween(index, containerRows * 9);
    }

    public Container getContainer() {
        return container;
    }
}
