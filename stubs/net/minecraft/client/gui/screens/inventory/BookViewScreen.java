// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen: shows a written book's pages.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    private final List<Component> pages;
    private int page;

    public BookViewScreen(List<Component> pages) {
        super(Component.translatable("book.view.title"));
        this.pages = List.copyOf(pages);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (page < pages.size()) graphics.text(font, pages.get(page), width / 2 - 58, 32, 0xFF000000, false);
    }
}
