/*
 * Draws the items page of a knowledge screen and handles its input. A header holds two arrows that
 * step through the categories from ClientCodex. Below it sit an EntryList of the current
 * category's item ids and a detail panel for the selected row. Most entry points call prepare
 * first, which reloads the list only when the category index or the codex version has changed.
 * extract draws the page and returns a tooltip, boxes and the cell methods describe the same
 * regions for assistive use, and clicked, scrolled and the header cells send input back to cycle
 * or to the list.
 */
package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.ui.KnowledgeState;
import no.garnera.ultimateskyblock.ui.SourcesIndex;

import org.jspecify.annotations.Nullable;

/** The items half of the codex: category arrows, the item list, and the selected entry's detail. */
final class ItemsPane {

    /**
     * Left offset of the detail panel within the screen; its inset sprite and hover area reach 4
     * pixels past it and past PAGE_W on each side.
     */
    static final int PAGE_X = 106;
    static final int PAGE_W = 138;
    private static final int HEAD_Y = 4;
    /**
     * TEXT is -1, which as ARGB has every bit set and so is opaque white.
     */
    private static final int TEXT = -1, DIM = 0xFFA8A8A8, GOLD = 0xFFFFD35A, GREEN = 0xFF80FF20;

    private final EntryList list = new EntryList();
    /**
     * An index that may go below zero or past the end; categoryId wraps it with floorMod, so with
     * 5 categories -1 becomes 4 and 5 becomes 0.
     */
    private int category;
    private List<String> items = List.of();
    /**
     * Both start at -1 so the first prepare always loads.
     */
    private int loadedCategory = -1, loadedVersion = -1;
    /** Per-item rows, kept until the codex version changes. */
    private final Map<String, EntryList.Row> rows = new HashMap<>();

    private List<String> categories() {
        return ClientCodex.categories();
    }

    private String categoryId() {
        List<String> all = categories();
        // The wrapped value is written back, so later comparisons in prepare and headerCells see
        // the in-range index.
        category = Math.floorMod(category, Math.max(1, all.size()));
        return all.get(category);
    }

    private static Component categoryName(String id) {
        return Component.translatable("screen.ultimateskyblock.knowledge.category." + id);
    }

    /** A real item's name comes straight from the game, so it is correct in every language. */
    static Component itemName(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)).getDefaultInstance().getHoverName();
    }

    private void prepare() {
        String id = categoryId();
        // Nothing to do when the same category is showing at the same codex version.
        if (loadedCategory == category && loadedVersion == ClientCodex.version()) return;
        // Rows outlive category switches and are dropped only when the codex version moves, since
        // their found and new state comes from the codex.
        if (loadedVersion != ClientCodex.version()) rows.clear();
        loadedCategory = category;
        loadedVersion = ClientCodex.version();
        items = ClientCodex.items(id);
        // A local copy, so the lambdas keep reading the list this load captured.
        List<String> ids = items;
        // Rows are built lazily as the list asks for each index, and are then served from the
        // cache by item id.
        list.load(ids.size(), ids::get, i -> rows.computeIfAbsent(ids.get(i), key -> row(key, i, ids.size())));
    }

    /** Builds the list row for one item, with its spoken description. */
    private EntryList.Row row(String id, int index, int size) {
        boolean has = ClientCodex.has(id);
        KnowledgeState state = KnowledgeState.of(has, has);
        Component name = itemName(id);
        boolean dot = ClientCodex.isNew(id);
        // An owned item is spoken as new or as found, and an unowned one is spoken with where to
        // find it.
        Component said = has
                ? Component.translatable(dot ? "accessibility.ultimateskyblock.knowledge.item_new"
                        : "accessibility.ultimateskyblock.knowledge.item_found")
                : Component.translatable("accessibility.ultimateskyblock.knowledge.find", source(id));
        return new EntryList.Row(id, name, state, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))),
                dot, Component.translatable("accessibility.ultimateskyblock.knowledge.entry", name, said, index + 1, size));
    }

    /** The item's source line, for the spoken description. */
    private static Component source(String id) {
        // An item with no source line gets an empty literal rather than a missing argument.
        return Component.literal(SourcesIndex.shared().line(id).orElse(""));
    }

    /**
     * Jumps to the item's category and selects it. If that category is not in the current list,
     * nothing changes.
     */
    void select(String item) {
        List<String> all = categories();
        String category = SourcesIndex.shared().category(item);
        int at = all.indexOf(category);
        if (at >= 0) {
            this.category = at;
            prepare();
            list.select(item);
        }
    }

    @Nullable String currentItem() {
        prepare();
        EntryList.Row row = list.current();
        return row == null ? null : row.key();
    }

    /**
     * Switching category scrolls to the top and clears the selection, so no row from the old
     * category stays selected.
     */
    private void cycle(int by) {
        category += by;
        prepare();
        list.top();
        list.select(null);
    }

    /** The tooltip to show: the hovered row's, or the whole entry when it was cut and is hovered; null for none. */
    @Nullable List<Component> extract(GuiGraphicsExtractor graphics, Font font, int left, int top, int panelH, int reserve,
            int mouseX, int mouseY) {
        prepare();
        String id = categoryId();
        Component label = Component.translatable("screen.ultimateskyblock.knowledge.items.header",
                categoryName(id), ClientCodex.found(id), items.size());
        // i = 0 is the left "<" arrow and i = 1 the right ">" arrow, each on a 14 by 12 chip.
        for (int i = 0; i < 2; i++) {
            int x = arrowX(left, i);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.CHIP, x, top + HEAD_Y, 14, 12);
            graphics.centeredText(font, i == 0 ? "<" : ">", x + 7, top + HEAD_Y + 2, TEXT);
        }
        // The left arrow ends at left + 22 and the right starts at left + 230, so the label gets
        // 208 - 8 = 200 pixels. It is centred at left + 126, the midpoint of that gap.
        int header = arrowX(left, 1) - (arrowX(left, 0) + 14) - 8;
        graphics.centeredText(font, TextFit.line(font, label, header), left + 126, top + HEAD_Y + 2, TEXT);

        Component rowTip = list.draw(graphics, font, left, top, panelH, mouseX, mouseY);

        // The panel stops 8 pixels above the bottom edge, less whatever the caller reserves below.
        int bottom = top + panelH - 8 - reserve;
        int y0 = top + 22;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET, left + PAGE_X - 4, y0 - 3, PAGE_W + 8, bottom - y0 + 4);
        EntryList.Row row = list.current();
        List<Component> tip = rowTip == null ? null : List.of(rowTip);
        if (row != null) {
            List<Component> whole = detail(graphics, font, row, left + PAGE_X, y0, bottom);
            // The whole-entry tooltip replaces the row's only while the cursor is inside the inset
            // rectangle, from y0 - 3 up to bottom + 1.
            if (whole != null && mouseX >= left + PAGE_X - 4 && mouseX < left + PAGE_X + PAGE_W + 4
                    && mouseY >= y0 - 3 && mouseY < bottom + 1) tip = whole;
            // The codex is told the entry has been seen on every frame it is drawn while its dot
            // is set.
            if (row.dot()) ClientCodex.viewed(row.key());
        }
        return tip;
    }

    private int arrowX(int left, int which) {
        return which == 0 ? left + 8 : left + 230;
    }

    /** Draws the selected entry; returns its whole text when any of it was cut, otherwise null. */
    private @Nullable List<Component> detail(GuiGraphicsExtractor graphics, Font font, EntryList.Row row, int x, int top, int bottom) {
        // Missing items show the unknown sprite instead of their icon, so an unfound item's look
        // is not revealed.
        boolean has = row.state() == KnowledgeState.KNOWN;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.CHIP, x, top, 22, 22);
        if (has) graphics.item(row.icon(), x + 3, top + 3);
        else graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.UNKNOWN, x + 3, top + 3, 16, 16);

        int y = top;
        // The name wraps to at most two lines, 28 pixels narrower than the page to clear the
        // 22-pixel chip and its gap.
        boolean longName = TextFit.cut(font, row.name(), PAGE_W - 28, 2);
        for (FormattedCharSequence line : TextFit.lines(font, row.name(), PAGE_W - 28, 2)) {
            graphics.text(font, line, x + 26, y + 1, has ? GOLD : DIM, true);
            y += 10;
        }
        // With a one-line name the state still sits 12 pixels down, beside the chip rather than
        // against the name.
        y = Math.max(y, top + 12);
        Component state = Component.translatable(has ? "screen.ultimateskyblock.knowledge.items.found"
                : "screen.ultimateskyblock.knowledge.items.missing");
        // The state is clipped 6 pixels shorter than the name, leaving room for the 5-pixel dot at
        // x + PAGE_W - 6.
        graphics.text(font, TextFit.line(font, state, PAGE_W - 34), x + 26, y, has ? GREEN : DIM, false);
        if (row.dot()) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.DOT, x + PAGE_W - 6, y, 5, 5);

        List<Component> parts = List.of(
                Component.translatable("source.ultimateskyblock.line", SourcesIndex.shared().line(row.key()).orElse("")),
                Component.translatable("screen.ultimateskyblock.knowledge.items.category", categoryName(SourcesIndex.shared().category(row.key()))),
                Component.translatable("screen.ultimateskyblock.knowledge.items.total", ClientCodex.found(), ClientCodex.total()));
        boolean cut = longName;
        // The remaining lines start 6 pixels below the chip at 10 pixels each; draw reports true
        // when any was cut at bottom.
        cut |= TextFit.draw(graphics, font, parts, List.of(TEXT, DIM, DIM), x, top + 22 + 6, PAGE_W, bottom, 10);
        if (!cut) return null;
        // The tooltip repeats name, state and the three lines in the order they were drawn.
        List<Component> all = new ArrayList<>();
        all.add(row.name());
        all.add(state);
        all.addAll(parts);
        return TextFit.whole(font, all);
    }

    /**
     * Uses the same header and panel geometry as extract, so the two must change together.
     */
    List<ScreenRectangle> boxes(int left, int top, int panelH, int reserve) {
        prepare();
        List<ScreenRectangle> out = new ArrayList<>(list.boxes(left, top, panelH));
        for (int i = 0; i < 2; i++) out.add(TextBoxes.box(arrowX(left, i), top + HEAD_Y, 14, 12));
        int bottom = top + panelH - 8 - reserve;
        int y0 = top + 22;
        out.add(TextBoxes.box(left + PAGE_X - 4, y0 - 3, PAGE_W + 8, bottom - y0 + 4));
        return out;
    }

    boolean clicked(int left, int top, int panelH, double mouseX, double mouseY) {
        prepare();
        for (int i = 0; i < 2; i++) {
            int x = arrowX(left, i);
            // The arrows are tested before the list with half-open bounds, so a click on an arrow
            // never reaches the list.
            if (mouseX >= x && mouseX < x + 14 && mouseY >= top + HEAD_Y && mouseY < top + HEAD_Y + 12) {
                cycle(i == 0 ? -1 : 1);
                return true;
            }
        }
        return list.clicked(left, top, panelH, mouseX, mouseY);
    }

    /**
     * Only a cursor over the list consumes the scroll. This method reads no codex state and so
     * skips prepare.
     */
    boolean scrolled(int left, double mouseX, double scrollY) {
        if (list.inList(left, mouseX)) {
            list.scrolled(scrollY);
            return true;
        }
        return false;
    }

    /** Assistive cells for the category arrows, naming the category each one leads to. */
    List<SkillsScreen.Cell> headerCells(int left, int top) {
        prepare();
        List<String> all = categories();
        int n = all.size();
        List<SkillsScreen.Cell> out = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            int by = i == 0 ? -1 : 1;
            // Each arrow names the category it leads to, wrapping the same way categoryId does.
            // Its action runs cycle, just as a click does.
            String target = all.get(Math.floorMod(category + by, n));
            out.add(new SkillsScreen.Cell(Component.translatable(
                    i == 0 ? "accessibility.ultimateskyblock.knowledge.category_prev"
                            : "accessibility.ultimateskyblock.knowledge.category_next",
                    categoryName(target), ClientCodex.found(target), ClientCodex.items(target).size()),
                    arrowX(left, i), top + HEAD_Y, 14, 12, () -> cycle(by), null));
        }
        return out;
    }

    /**
     * Exposes the same EntryList instance, so outside changes to it show here.
     */
    EntryList list() {
        return list;
    }

    List<SkillsScreen.Cell> cells(int left, int top, int panelH) {
        prepare();
        return list.cells(left, top, panelH);
    }
}
