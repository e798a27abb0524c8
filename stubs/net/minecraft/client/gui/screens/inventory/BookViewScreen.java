// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen: shows a written book a page at a
// time, the page wrapped into lines, with buttons to turn the page (labelled by the game's narration of its page
// buttons) and Done; a click on a line runs the click event of the text under it (a custom action is sent to the
// server, a page change turns the page).
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

import org.jspecify.annotations.Nullable;

public class BookViewScreen extends Screen {
    /** A page's lines are wrapped to this width, and a page shows at most this many. */
    private static final int TEXT_WIDTH = 114;
    private static final int MAX_LINES = 14;
    private static final int TOP = 32;

    private BookAccess bookAccess;
    private int currentPage;
    private Button forwardButton;
    private Button backButton;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.translatable("book.view.title"));
        this.bookAccess = bookAccess;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(width / 2 - 100, 196, 200, 20).build());
        int left = (width - 192) / 2;
        forwardButton = addRenderableWidget(Button.builder(Component.translatable("book.page_button.next"), b -> pageForward())
                .bounds(left + 116, 159, 23, 13).build());
        backButton = addRenderableWidget(Button.builder(Component.translatable("book.page_button.previous"), b -> pageBack())
                .bounds(left + 43, 159, 23, 13).build());
        updateButtonVisibility();
    }

    /** Shows another book (a lectern's book changed), keeping the page where it can. */
    public void setBookAccess(BookAccess bookAccess) {
        this.bookAccess = bookAccess;
        this.currentPage = Math.max(0, Math.min(currentPage, bookAccess.getPageCount() - 1));
        updateButtonVisibility();
    }

    /** Turns to the page (0-based) if the book has it. */
    protected boolean forcePage(int page) {
        if (page < 0 || page >= bookAccess.getPageCount()) return false;
        currentPage = page;
        updateButtonVisibility();
        return true;
    }

    protected void pageBack() {
        forcePage(currentPage - 1);
    }

    protected void pageForward() {
        forcePage(currentPage + 1);
    }

    /** The page buttons show only where there is a page to turn to. */
    private void updateButtonVisibility() {
        if (forwardButton == null) return;
        forwardButton.visible = currentPage < bookAccess.getPageCount() - 1;
        backButton.visible = currentPage > 0;
    }

    private int left() {
        return (width - 192) / 2 + 36;
    }

    /** The current page's lines, as the book's page width wraps them. */
    private List<FormattedCharSequence> lines() {
        if (currentPage >= bookAccess.getPageCount()) return List.of();
        List<FormattedCharSequence> lines = font.split(bookAccess.getPage(currentPage), TEXT_WIDTH);
        return lines.subList(0, Math.min(MAX_LINES, lines.size()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        List<FormattedCharSequence> lines = lines();
        // Only the page text is drawn; Minecraft's screen also draws the book texture and a page
        // number.
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), left(), TOP + i * font.lineHeight, 0xFF000000, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Style style = getClickedComponentStyleAt(event.x(), event.y());
        if (style == null || style.getClickEvent() == null) return false;
        handleClickEvent(style.getClickEvent());
        return true;
    }

    /** The style of the text under (x, y) on the page, or null where there is none. */
    public @Nullable Style getClickedComponentStyleAt(double x, double y) {
        List<FormattedCharSequence> lines = lines();
        int line = (int) Math.floor((y - TOP) / font.lineHeight);
        if (x < left() || line < 0 || line >= lines.size()) return null;
        Style[] found = {null};
        int[] right = {left()};
        lines.get(line).accept((index, style, codePoint) -> {
            right[0] += font.width(Character.toString(codePoint));
            if (x >= right[0]) return true;
            found[0] = style;
            return false;
        });
        return found[0];
    }

    /** A page change turns to that page; a custom action goes to the server (the packet reaches the player's connection). */
    protected void handleClickEvent(ClickEvent event) {
        if (event instanceof ClickEvent.ChangePage change) {
            forcePage(change.page() - 1);
        } else if (event instanceof ClickEvent.Custom custom) {
            // The packet goes straight to the server player's connection here; Minecraft's screen
            // sends it over the client connection.
            ServerPlayer player = ClientPlayNetworking.connectedAs;
            if (player != null) player.connection.handleCustomClickAction(new ServerboundCustomClickActionPacket(custom.id(), custom.payload()));
        }
    }

    /** The pages of a book. */
    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }

        public Component getPage(int page) {
            return pages.get(page);
        }

        /** A written book's pages; null for an item that is not one. */
        public static @Nullable BookAccess fromItem(ItemStack stack) {
            WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            return content == null ? null : new BookAccess(content.getPages(false));
        }
    }
}
