// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.LecternScreen: the book on a lectern, read; it
// shows the book in the menu's book slot, and follows it when the slot changes; closing it closes the player's menu.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;

public class LecternScreen extends BookViewScreen implements MenuAccess<LecternMenu> {
    private final LecternMenu menu;
    private ItemStack shown = ItemStack.EMPTY;

    /**
     * Unlike Minecraft's, page turns stay local and there is no Take Book button.
     */
    public LecternScreen(LecternMenu menu, Inventory inventory, Component title) {
        super(new BookAccess(List.of()));
        this.menu = menu;
    }

    @Override
    public LecternMenu getMenu() {
        return menu;
    }

    /** The book slot is looked at before each frame, as the game's slot listener hears it change. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        bookChanged();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    private void bookChanged() {
        ItemStack book = menu.getBook();
        if (ItemStack.matches(book, shown)) return;
        shown = book.copy();
        BookAccess access = BookAccess.fromItem(book);
        setBookAccess(access == null ? new BookAccess(List.of()) : access);
    }
}
