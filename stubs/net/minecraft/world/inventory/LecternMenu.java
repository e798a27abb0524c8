// Stand-in for Minecraft's net.minecraft.world.inventory.LecternMenu: the menu of a lectern holding a book; its one slot
// is the book, which the client's LecternScreen shows.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LecternMenu extends AbstractContainerMenu {
    private final Container lectern;

    /** The client's menu: its book slot follows the server's. */
    public LecternMenu(int containerId, Inventory inventory) {
        this(containerId, new SimpleContainer(1));
    }

    /**
     * Unlike Minecraft's, this menu has no page or take-book buttons.
     */
    public LecternMenu(int containerId, Container lectern) {
        super(MenuType.LECTERN, containerId);
        this.lectern = lectern;
        addSlot(new Slot(lectern, 0, 0, 0));
    }

    public ItemStack getBook() {
        return lectern.getItem(0);
    }

    @Override
    public boolean stillValid(Player player) {
        return lectern.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
