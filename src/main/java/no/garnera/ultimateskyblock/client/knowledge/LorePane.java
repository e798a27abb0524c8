/*
 * Shows every piece of lore from LoreIndex in an EntryList, grouped by kind, with the selected
 * piece described on a page at the right. The id order is sorted once, but the rows are rebuilt
 * whenever ClientCodex.version() changes. Each row is then built lazily and cached by id. Every
 * entry point except scrolled calls prepare first, so drawing, clicks, layout boxes and cells all
 * see the same rows. extract draws the header, the list, the inset page and the detail. When
 * detail reports that some text was cut, extract turns the full text into a tooltip while the
 * mouse is over the page.
 */
package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.ui.KnowledgeState;
import no.garnera.ultimateskyblock.ui.LoreIndex;

import org.jspecify.annotations.Nullable;

// the journal's lore side: a name list at the left over one page of the open book at the right.
final class LorePane {

    static final int PAGE_X = 106;
    static final int PAGE_W = 138;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFD35A;
    private static final int GREEN = 0xFF80FF20;
    private static final int AQUA = 0xFF80D8E0;

    // the order the kinds of lore are grouped in; within a kind the ids sort by name.
    private static final List<LoreIndex.Kind> ORDER = List.of(
            LoreIndex.Kind.LETTER, LoreIndex.Kind.LEGEND, LoreIndex.Kind.OATH,
            LoreIndex.Kind.SCENE, LoreIndex.Kind.ALCHEMY, LoreIndex.Kind.DIG
    );

    private final EntryList list = new EntryList();
    private List<String> ids = List.of();
    /**
     * starts at -1 so the first prepare builds the rows, unless the codex version also reads -1.
     */
    private int loadedVersion = -1;
    /**
     * row cache keyed by lore id; it is emptied on each version change so the known or unknown
     * state is read again.
     */
    private final Map<String, EntryList.Row> rows = new HashMap<>();

    // the translated name of a piece of lore.
    static Component name(String id) {
        return Component.translatable(LoreIndex.shared().nameKey(id));
    }

    // the item a known piece of lore of this kind is shown with.
    private static ItemStack icon(LoreIndex.Kind kind) {
        Item mark = switch (kind) {
            case LETTER -> ModItems.LETTER;
            case LEGEND -> Items.NAUTILUS_SHELL;
            case OATH -> Items.TOTEM_OF_UNDYING;
            case SCENE -> Items.FILLED_MAP;
            case ALCHEMY -> Items.BREWING_STAND;
            case DIG -> Items.BRUSH;
        };
        return new ItemStack(mark);
    }

    private void prepare() {
        // the order is built only once; while the index has no ids, this check runs again on every
        // call.
        if (ids.isEmpty()) {
            var all = LoreIndex.shared().ids();
            // sorts the list returned by the index in place, then copies it. Every LETTER id comes
            // before any LEGEND id, and within a kind "a_x" sorts before "b_x" by plain string
            // order.
            all.sort(Comparator
                    .comparingInt((String id) -> ORDER.indexOf(LoreIndex.shared().kind(id)))
                    .thenComparing(id -> id));
            ids = List.copyOf(all);
        }
        // the rows depend on what the player knows, so they are rebuilt only when the codex
        // version moves.
        if (loadedVersion == ClientCodex.version()) return;
        loadedVersion = ClientCodex.version();
        rows.clear();
        List<String> list = ids;
        // the row factory runs only when the list asks for index i, and computeIfAbsent builds
        // each id's row once per version.
        this.list.load(list.size(), i -> list.get(i),
                i -> rows.computeIfAbsent(list.get(i), id -> row(id, i, list.size())));
    }

    private EntryList.Row row(String id, int index, int size) {
        var kind = LoreIndex.shared().kind(id);
        boolean known = ClientCodex.loreKnown(id);
        // detail later treats a row as known only when its state is KNOWN, so this state carries
        // the known flag to the page.
        var state = KnowledgeState.of(known, known);
        Component nameText = known ? name(id)
                : Component.translatable("screen.ultimateskyblock.knowledge.lore.unknown");
        Component status = known
                ? Component.translatable("accessibility.ultimateskyblock.knowledge.lore_known",
                        kindName(kind))
                : Component.translatable("accessibility.ultimateskyblock.knowledge.find",
                        Component.translatable("screen.ultimateskyblock.knowledge.unlock." + id));
        // an unknown row gets no icon and a placeholder name, so its title reveals nothing. The
        // position is one-based: the third of 40 rows reads 3 and 40.
        return new EntryList.Row(id, nameText, state, known ? icon(kind) : null, false,
                Component.translatable("accessibility.ultimateskyblock.knowledge.entry",
                        known ? nameText
                                : Component.translatable("accessibility.ultimateskyblock.knowledge.unseen_lore"),
                        status, index + 1, size));
    }

    private static Component kindName(LoreIndex.Kind kind) {
        return Component.translatable(
                "screen.ultimateskyblock.knowledge.lore.kind." + kind.name().toLowerCase(Locale.ROOT));
    }

    void select(String id) {
        prepare();
        list.select(id);
    }

    // the piece of lore the page holds, or null while nothing is selected.
    @Nullable String currentId() {
        prepare();
        var row = list.current();
        return row == null ? null : row.key();
    }

    // draws the whole lore side and returns the tooltip a hovered row wants, or the whole detail
    // text when it was cut and the mouse is over the page.
    @Nullable List<Component> extract(GuiGraphicsExtractor graphics, Font font, int left, int top,
                                      int panelH, int bottomReserve, int mouseX, int mouseY) {
        prepare();
        int known = 0;
        // counts the known pieces over all ids on every draw, so the header updates as soon as the
        // codex does.
        for (String id : ids) known += ClientCodex.loreKnown(id) ? 1 : 0;
        graphics.text(font, TextFit.line(font,
                        Component.translatable("screen.ultimateskyblock.knowledge.lore.header",
                                known, ids.size()),
                        236),
                left + 8, top + 9, DIM, false);

        Component rowTip = list.draw(graphics, font, left, top, panelH, mouseX, mouseY);

        // with top 20, panelH 200 and bottomReserve 16, bottom is 196 and y0 is 42. The inset then
        // spans y 39 to 197, which is the same range the hover check below uses.
        int bottom = top + panelH - 8 - bottomReserve;
        int y0 = top + 22;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET,
                left + PAGE_X - 4, y0 - 3, PAGE_W + 8, bottom - y0 + 4);

        var row = list.current();
        List<Component> tip = rowTip == null ? null : List.of(rowTip);
        if (row != null) {
            var whole = detail(graphics, font, row, left + PAGE_X, y0, bottom);
            // the hover area equals the inset rectangle. Over it, the cut detail text replaces any
            // row tooltip.
            if (whole != null
                    && mouseX >= left + PAGE_X - 4 && mouseX < left + PAGE_X + PAGE_W + 4
                    && mouseY >= y0 - 3 && mouseY < bottom + 1) {
                tip = whole;
            }
        }
        return tip;
    }

    private @Nullable List<Component> detail(GuiGraphicsExtractor graphics, Font font, EntryList.Row row,
                                             int x, int top, int bottom) {
        String id = row.key();
        var kind = LoreIndex.shared().kind(id);
        boolean known = row.state() == KnowledgeState.KNOWN;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.CHIP, x, top, 22, 22);
        if (known) graphics.item(icon(kind), x + 3, top + 3);
        else graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.UNKNOWN, x + 3, top + 3, 16, 16);

        int y = top;
        boolean cut = TextFit.cut(font, row.name(), PAGE_W - 28, 2);
        for (FormattedCharSequence line : TextFit.lines(font, row.name(), PAGE_W - 28, 2)) {
            graphics.text(font, line, x + 26, y + 1, known ? GOLD : DIM, true);
            y += 10;
        }
        // a one-line name leaves y at top+10, which is raised to top+12. A two-line name pushes
        // the kind line to top+20.
        y = Math.max(y, top + 12);
        graphics.text(font, TextFit.line(font, kindName(kind), PAGE_W - 26), x + 26, y, DIM, false);

        // the body text; a known entry with an echo also says whether that echo has been heard.
        Component body = known
                ? Component.translatable("screen.ultimateskyblock.knowledge.lore.known." + kind.name().toLowerCase(Locale.ROOT))
                : Component.translatable("screen.ultimateskyblock.knowledge.unlock." + id);
        List<Component> parts = new ArrayList<>(List.of(body));
        List<Integer> colours = new ArrayList<>(List.of(known ? TEXT : AQUA));
        // the echo is looked up twice; its presence decides whether a second, coloured line joins
        // the body.
        if (known && LoreIndex.shared().echo(id).isPresent()) {
            boolean heard = ClientCodex.echoCollected(LoreIndex.shared().echo(id).get());
            parts.add(Component.translatable(heard
                    ? "screen.ultimateskyblock.knowledge.lore.voiced"
                    : "screen.ultimateskyblock.knowledge.lore.voiced_not_yet"));
            colours.add(heard ? GREEN : DIM);
        }
        // the body starts at top+28, below the chip. The OR makes a cut name or a cut body both
        // produce the full tooltip.
        cut |= TextFit.draw(graphics, font, parts, colours, x, top + 28, PAGE_W, bottom, 10);

        // null tells extract that everything fit, so no page tooltip is shown.
        if (!cut) return null;
        List<Component> all = new ArrayList<>();
        all.add(row.name());
        all.add(kindName(kind));
        all.addAll(parts);
        // the full text lists the name, then the kind, then the body lines, in the order they
        // appear on the page.
        return TextFit.whole(font, all);
    }

    List<ScreenRectangle> boxes(int left, int top, int panelH, int bottomReserve) {
        prepare();
        List<ScreenRectangle> out = new ArrayList<>(list.boxes(left, top, panelH));
        int bottom = top + panelH - 8 - bottomReserve;
        int y0 = top + 22;
        // this must match the inset drawn in extract, so the two layout sums have to change
        // together.
        out.add(TextBoxes.box(left + PAGE_X - 4, y0 - 3, PAGE_W + 8, bottom - y0 + 4));
        return out;
    }

    boolean clicked(int left, int top, int panelH, double mouseX, double mouseY) {
        prepare();
        return list.clicked(left, top, panelH, mouseX, mouseY);
    }

    /**
     * no prepare here: scrolling only needs to know whether the mouse is over the list column.
     */
    boolean scrolled(int left, double mouseX, double scrollY) {
        if (list.inList(left, mouseX)) {
            list.scrolled(scrollY);
            return true;
        }
        return false;
    }

    List<SkillsScreen.Cell> cells(int left, int top, int panelH) {
        prepare();
        return list.cells(left, top, panelH);
    }

    /**
     * gives the screen direct access to the shared entry list.
     */
    EntryList list() { return list; }
}
