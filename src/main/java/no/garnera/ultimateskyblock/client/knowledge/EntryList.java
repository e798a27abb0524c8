package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.ui.KnowledgeState;

import org.jspecify.annotations.Nullable;

/**
 * The left column shared by the compendium pages: rows that scroll, and which one is selected.
 *
 * <p>The selection is remembered by key rather than by position.
 */
final class EntryList {

    static final int LIST_X = 8;
    static final int LIST_W = 92;
    static final int TOP = 22;
    static final int BOTTOM = 8;

    static final int ROW = 16;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int FAINT = 0xFF6A6A6A;
    private static final int SELECTED = 0x40FFFFFF;
    private static final int BAR_EMPTY = 0xFF1E1E1E;
    private static final int SHADE = 0xD0101018;

    /** One row as the list draws and narrates it. */
    record Row(String key, Component name, KnowledgeState state, @Nullable ItemStack icon, boolean dot,
               Component narration) {}

    private int scroll;
    private @Nullable String selected;
    /** Set by {@link #select}, so the next {@link #settle} scrolls the selection into view. */
    private boolean reveal;
    private int size;
    /**
     * Until load is called, the list has size 0, so these defaults are never applied.
     */
    private IntFunction<String> keys = i -> null;
    private IntFunction<Row> source = i -> null;

    /** Feeds the list afresh: its size, each index's key, and each index's row. */
    void load(int size, IntFunction<String> keys, IntFunction<Row> source) {
        this.size = size;
        this.keys = keys;
        this.source = source;
    }

    /** Scrolls back to the first row. */
    void top() {
        scroll = 0;
    }

    @Nullable String selected() {
        return selected;
    }

    void select(@Nullable String key) {
        selected = key;
        reveal = true;
    }

    int size() {
        return size;
    }

    int rows(int panelH) {
        // At least one row, even when the panel is too short for any.
        return Math.max(1, (panelH - TOP - BOTTOM) / ROW);
    }

    private int indexOf(@Nullable String key) {
        for (int i = 0; key != null && i < size; i++) {
            if (key.equals(keys.apply(i))) return i;
        }
        return -1;
    }

    /** Picks a default selection and clamps the scroll; drawing, clicks and cells all start here. */
    void settle(int panelH) {
        int rows = rows(panelH);
        // With no selection, the first row is picked by default.
        if (selected == null && size > 0) selected = keys.apply(0);
        if (reveal) {
            int at = indexOf(selected);
            // This scrolls only as far as needed to show the selection, e.g. at 20 with 8 rows,
            // scroll is kept between 13 and 20.
            if (at >= 0) scroll = Mth.clamp(scroll, Math.max(0, at - rows + 1), at);
            reveal = false;
        }
        // Clamped again after the reveal, so the last page is never part empty; with 30 rows and 8
        // visible, scroll is at most 22.
        scroll = Mth.clamp(scroll, 0, Math.max(0, size - rows));
    }

    /** Draws the rows; returns the hovered row's name when it is cut off, so it can be shown whole. */
    @Nullable Component draw(GuiGraphicsExtractor graphics, Font font,
                            int left, int top, int panelH, int mouseX, int mouseY) {
        Component tip = null;
        settle(panelH);
        int rows = rows(panelH);
        int x = left + LIST_X;
        int y = top + TOP;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET,
                x - 4, y - 3, LIST_W + 8, rows * ROW + 4);
        for (int i = scroll; i < Math.min(size, scroll + rows); i++) {
            Row row = source.apply(i);
            if (row.key().equals(selected)) {
                graphics.fill(x - 2, y - 1, x + LIST_W, y + ROW - 1, SELECTED);
            }
            drawRow(graphics, font, row, x, y);
            if (mouseX >= x - 2 && mouseX < x + LIST_W && mouseY >= y - 1 && mouseY < y + ROW - 1
                    && cut(font, row)) {
                tip = row.name();
            }
            y += ROW;
        }
        if (size > rows) {
            int trackH = rows * ROW;
            // The thumb is scaled to the visible share of rows, but is never shorter than 8
            // pixels.
            int thumb = Math.max(8, trackH * rows / size);
            // Math.max guards the division, though this branch runs only when size exceeds rows.
            int at = (trackH - thumb) * scroll / Math.max(1, size - rows);
            graphics.fill(x + LIST_W + 1, top + TOP, x + LIST_W + 2, top + TOP + trackH, BAR_EMPTY);
            graphics.fill(x + LIST_W + 1, top + TOP + at, x + LIST_W + 2, top + TOP + at + thumb, FAINT);
        }
        return tip;
    }

    /** The room left for a name, less the dot's column when there is one. */
    private static int nameWidth(Row row) {
        // 72 pixels is the name's width before the dot column; the row starts 19 pixels in and the
        // dot takes 8.
        return 72 - (row.dot() ? 8 : 0);
    }

    /** Whether the name would not fit whole. */
    private static boolean cut(Font font, Row row) {
        return !TextFit.fits(font, row.name(), nameWidth(row));
    }

    private void drawRow(GuiGraphicsExtractor graphics, Font font, Row row, int x, int y) {
        if (row.icon() != null) {
            graphics.item(row.icon(), x, y - 1);
            if (row.state() == KnowledgeState.UNSEEN) graphics.fill(x, y - 1, x + 16, y + 15, SHADE);
        } else {
            // No icon: draw the unknown sprite in its place
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.UNKNOWN, x, y - 1, 16, 16);
        }
        graphics.text(font, TextFit.line(font, row.name(), nameWidth(row)), x + 19, y + 3,
                row.state() == KnowledgeState.KNOWN ? TEXT
                        : row.state() == KnowledgeState.SEEN ? DIM : FAINT, false);
        if (row.dot()) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.DOT,
                    x + LIST_W - 8, y + 3, 5, 5);
        }
    }

    /** Selects the row under the pointer; true when a row was hit. */
    boolean clicked(int left, int top, int panelH, double mouseX, double mouseY) {
        settle(panelH);
        int rows = rows(panelH);
        int x = left + LIST_X;
        if (mouseX < x - 2 || mouseX >= x + LIST_W || mouseY < top + TOP) return false;
        // The row index comes from the pointer's offset below the list top, divided by ROW.
        int i = scroll + (int) ((mouseY - (top + TOP)) / ROW);
        // Clicks below the last visible or last existing row select nothing.
        if (i >= scroll + rows || i >= size) return false;
        // This sets the selection without reveal, since a clicked row is already in view.
        selected = source.apply(i).key();
        return true;
    }

    /** Whether the pointer is over the list column, so the wheel moves the list rather than the page. */
    boolean inList(int left, double mouseX) {
        return mouseX < left + LIST_X + LIST_W + 4;
    }

    void scrolled(double scrollY) {
        // Only the upper bound is left to the next settle, which clamps it to size - rows. Each
        // wheel notch moves one row whatever its magnitude.
        scroll = Math.max(0, scroll + (int) -Math.signum(scrollY));
    }

    /** The list's frame and each visible row's box. */
    List<ScreenRectangle> boxes(int left, int top, int panelH) {
        settle(panelH);
        int rows = rows(panelH);
        int x = left + LIST_X;
        List<ScreenRectangle> out = new ArrayList<>();
        out.add(TextBoxes.box(x - 4, top + TOP - 3, LIST_W + 8, rows * ROW + 4));
        // The row count is limited by size - scroll, so there are no boxes for empty slots on a
        // short list.
        for (int i = 0; i < Math.min(size - scroll, rows); i++) {
            out.add(TextBoxes.box(x - 2, top + TOP + i * ROW - 1, LIST_W + 2, ROW));
        }
        return out;
    }

    /** Every visible row's box, with what choosing it does, for keyboard navigation. */
    List<SkillsScreen.Cell> cells(int left, int top, int panelH) {
        settle(panelH);
        List<SkillsScreen.Cell> out = new ArrayList<>();
        int rows = rows(panelH);
        for (int i = scroll; i < Math.min(size, scroll + rows); i++) {
            Row row = source.apply(i);
            // Only a cut-off name gets a tooltip; a name that fits is already in the narration
            boolean cut = cut(Minecraft.getInstance().font, row);
            out.add(new SkillsScreen.Cell(
                    row.narration(), left + LIST_X - 2, top + TOP + (i - scroll) * ROW - 1,
                    LIST_W + 2, ROW, () -> selected = row.key(),
                    cut ? () -> List.of(row.name()) : null));
        }
        return out;
    }

    /** Scrolls one row when keyboard focus moves past the first or last visible row. */
    boolean scrollEdge(int direction, int panelH, boolean onFirst, boolean onLast) {
        int rows = rows(panelH);
        // This scrolls only when the focus is on the last visible row and more rows lie below.
        if (direction > 0 && onLast && scroll + rows < size) {
            scroll++;
            return true;
        }
        if (direction < 0 && onFirst && scroll > 0) {
            scroll--;
            return true;
        }
        return false;
    }

    /** The selected row, or null when the selection is not in the list. */
    @Nullable Row current() {
        int at = indexOf(selected);
        return at >= 0 ? source.apply(at) : null;
    }
}
