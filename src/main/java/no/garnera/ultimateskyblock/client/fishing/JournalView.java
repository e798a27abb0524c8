package no.garnera.ultimateskyblock.client.fishing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.fishing.DepthBand;
import no.garnera.ultimateskyblock.fishing.Grade;
import no.garnera.ultimateskyblock.network.BitingPayload;
import no.garnera.ultimateskyblock.network.JournalPayload;

import org.jspecify.annotations.Nullable;

/** The fishing journal's contents, in pages. */
public final class JournalView {

    private static final int CELL = 18;
    private static final int COLUMNS = 6;

    private static final int GRID_X = 10;
    private static final int GRID_Y = 22;
    /** The moon and the pays line — left column. */
    private static final int MOON_Y = 98;
    private static final int PAYS_Y = 110;
    private static final int PAYS_W = 108;
    /** The detail panel — right column. */
    private static final int DETAIL_X = 124;
    private static final int DETAIL_W = 118;
    /** Catches before a species' bites show. */
    private static final int REVEAL_BITES = 5;
    /** Catches before the sizes and the record show. */
    private static final int REVEAL_SIZES = 10;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFD35A;
    private static final int UNKNOWN = 0xFF6C6C7A;
    /** The detail portrait's box — two cells tall, without the last gap. */
    private static final int PORTRAIT = CELL * 2 - 2;
    /** Where the right-anchored tab row ends. */
    private static final int TABS_RIGHT = 242;
    /** The gap between tab labels. */
    private static final int TAB_GAP = 8;
    /** Where the chips sit — over the detail column. */
    public static final int CHIPS_X = DETAIL_X;
    public static final int CHIPS_W = DETAIL_W;
    /** The biting strip's panel-local y. */
    private static int stripY(int height) {
        // The strip sits 22 pixels above the panel's bottom; the chips and the detail bottom are
        // both measured from it.
        return height - 22;
    }

    /** The chips' top edge, just above the strip. */
    public static int chipsY(int height) {
        return stripY(height) - 17;
    }

    /** The panel-local y of the detail panel's bottom edge. Without chips below the detail,
     *  only the strip's room comes off it. */
    private static int detailBottom(int height, boolean chips) {
        // With chips, the detail ends 2 pixels above them; without chips, it ends 6 above the
        // strip.
        return chips ? chipsY(height) - 2 : stripY(height) - 6;
    }

    /**
     * Which page of the notebook is showing. SPECIES is the grid; LEGENDS is the ledger; DECKS is
     * the deck notebook. A page drops out of the row when it is not shown.
     */
    private enum Page {
        SPECIES, LEGENDS, DECKS;

        boolean shown() {
            return switch (this) {
                case SPECIES -> true;
                case LEGENDS -> JournalLegends.shown();
                case DECKS -> JournalDecks.shown();
            };
        }

        Component label() {
            return Component.translatable("screen.ultimateskyblock.journal.page." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Which fish the detail is showing; null until one is picked. */
    private @Nullable String selected;
    private Page page = Page.SPECIES;
    /** The detail panel's untruncated words when they were cut — what its tooltip offers. */
    private @Nullable List<Component> detailCut;

    public JournalView() {
        // A fresh journal starts the legends at their top.
        JournalLegends.top();
    }

    /** Turn to `next` — and open the fresh page at its top. */
    private void turn(Page next) {
        // The legends go back to their top only on a real change of page, so turning to the open
        // page keeps its scroll.
        if (next != page) {
            JournalLegends.top();
        }
        page = next;
    }

    public void extract(GuiGraphicsExtractor graphics, Font font, int left, int top, int height, boolean chips, int mouseX, int mouseY) {
        // A page that stops being shown while open is swapped for the grid before the tabs and the
        // page are drawn.
        if (!page.shown()) {
            turn(Page.SPECIES);            // a page no longer shown falls back to the grid
        }
        tabs(graphics, font, left, top, mouseX, mouseY);
        switch (page) {
            case LEGENDS -> JournalLegends.extract(graphics, font, left, top, height, mouseX, mouseY);
            case DECKS -> JournalDecks.extract(graphics, font, left, top, height, mouseX, mouseY);
            default -> species(graphics, font, left, top, height, chips, mouseX, mouseY);
        }
    }

    /** The room the header title has before the tab row. */
    static int titleWidth(Font font, int left, int x) {
        // The space left from the title's x to 6 pixels short of the first tab. This uses the same
        // tabsLeft as the drawing, so the title and the tabs never overlap.
        return tabsLeft(font, left) - 6 - (left + x);
    }

    /** Legends is the only page that scrolls. */
    public boolean onLegends() {
        // This also checks shown(), so a hidden legends page is never treated as scrollable.
        return page == Page.LEGENDS && page.shown();
    }

    public boolean scrolled(double scrollY, int height) {
        return onLegends() && JournalLegends.scrolled(scrollY, height);
    }

    /** Scrolling past either end of the legends. */
    public boolean scrollEdge(int direction, boolean onFirst, boolean onLast, int height) {
        return onLegends() && JournalLegends.scrollEdge(direction, onFirst, onLast, height);
    }

    /** Where the tab row starts — tabs are right-anchored, so this runs the labels and the clicks the same way. */
    private static int tabsLeft(Font font, int left) {
        List<Page> shown = shownPages();
        int x = left + TABS_RIGHT;
        // A single page draws no tabs, so the title may run all the way to TABS_RIGHT.
        if (shown.size() < 2) {
            return x;
        }
        for (Page page : shown) {
            x -= font.width(page.label()) + TAB_GAP;
        }
        // The loop added one gap per label, but only the gaps between labels belong. With labels
        // 40 and 30 wide, x = left + 242 - 86 + 8 = left + 164.
        return x + TAB_GAP;   // the last of them has no gap behind it
    }

    /**
     * The page tabs. Drawn only when there are two pages: a journal with one page has nowhere to
     * turn to.
     */
    private void tabs(GuiGraphicsExtractor graphics, Font font, int left, int top, int mouseX, int mouseY) {
        List<Page> shown = shownPages();
        if (shown.size() < 2) {
            return;
        }
        int x = left + TABS_RIGHT;
        // The loop walks right to left so the last page ends exactly at TABS_RIGHT. tabAt and
        // cells repeat this walk, and all three must stay in step.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Page page = shown.get(i);     // right-anchored: laid out from the right edge leftward
            int w = font.width(page.label());
            x -= w;
            // The hit box is 2 pixels wider on each side than the label, and spans y from top + 6
            // to top + 17.
            boolean hovered = inside(mouseX, mouseY, x - 2, top + 6, w + 4, 11);
            int colour = page == this.page ? GOLD : (hovered ? TEXT : DIM);
            graphics.text(font, page.label(), x, top + 8, colour, page == this.page);
            x -= TAB_GAP;
        }
    }

    /** The tab under the cursor, if any. Right-anchored like the drawing. */
    private static @Nullable Page tabAt(Font font, int left, int top, double mouseX, double mouseY) {
        List<Page> shown = shownPages();
        if (shown.size() < 2) {
            return null;
        }
        int x = left + TABS_RIGHT;
        for (int i = shown.size() - 1; i >= 0; i--) {
            int w = font.width(shown.get(i).label());
            x -= w;
            if (inside(mouseX, mouseY, x - 2, top + 6, w + 4, 11)) {
                return shown.get(i);
            }
            x -= TAB_GAP;
        }
        return null;
    }

    private static List<Page> shownPages() {
        List<Page> shown = new ArrayList<>();
        for (Page page : Page.values()) {
            if (page.shown()) {
                shown.add(page);
            }
        }
        return shown;
    }

    private void species(GuiGraphicsExtractor graphics, Font font, int left, int top, int height, boolean chips, int mouseX, int mouseY) {
        List<JournalPayload.Entry> entries = ClientJournal.entries();

        // The title stops short of the tab row.
        graphics.text(font, TextFit.line(font,
                        Component.translatable("screen.ultimateskyblock.journal.title", ClientJournal.caught(), entries.size()),
                        titleWidth(font, left, GRID_X)),
                left + GRID_X, top + 8, TEXT, true);

        if (entries.isEmpty()) {
            return;
        }

        // A picked id that the journal no longer holds yields null here, so the detail falls back
        // to the first entry, as it does before anything is picked.
        JournalPayload.Entry shown = selected == null ? entries.get(0) : ClientJournal.entry(selected);
        if (shown == null) {
            shown = entries.get(0);
        }
        List<Component> tooltip = null;

        // The inset behind the grid.
        int gridRows = (entries.size() + COLUMNS - 1) / COLUMNS;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET, left + GRID_X - 3, top + GRID_Y - 3,
                COLUMNS * CELL + 4, gridRows * CELL + 4);
        // The inset behind the detail panel.
        int detailBottom = top + detailBottom(height, chips);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET, left + DETAIL_X - 4, top + GRID_Y - 3,
                DETAIL_W + 8, detailBottom - (top + GRID_Y - 3));

        for (int i = 0; i < entries.size(); i++) {
            JournalPayload.Entry entry = entries.get(i);
            int x = left + GRID_X + (i % COLUMNS) * CELL;
            int y = top + GRID_Y + (i / COLUMNS) * CELL;
            boolean hovered = inside(mouseX, mouseY, x, y, CELL - 2, CELL - 2);

            graphics.fill(x, y, x + CELL - 2, y + CELL - 2,
                    entry == shown ? 0x60FFD35A : (hovered ? 0x40FFFFFF : 0x30000000));
            if (entry == shown) {
                graphics.outline(x, y, CELL - 2, CELL - 2, GOLD);
            }
            fish(graphics, entry, x, y);

            if (hovered) {
                tooltip = new ArrayList<>();
                tooltip.add(entry.count() > 0 ? name(entry).copy().withStyle(ChatFormatting.GOLD)
                        : Component.translatable("screen.ultimateskyblock.journal.unknown").withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.translatable("species.ultimateskyblock." + entry.id() + ".hint")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
            }
        }

        detailCut = detail(graphics, font, shown, left + DETAIL_X, top + GRID_Y, detailBottom - 2);
        // Tooltips are assigned in order, and a later one replaces an earlier one. A strip fish
        // beats the pays line, the pays line beats the cut detail, and the cut detail beats a
        // hovered grid cell.
        if (detailCut != null && inside(mouseX, mouseY, left + DETAIL_X - 4, top + GRID_Y - 3, DETAIL_W + 8, detailBottom - (top + GRID_Y - 3))) {
            tooltip = detailCut;              // the cut detail offers its whole words
        }

        // floorMod keeps the phase in 0..7 even for a negative moon value, so -1 maps to 7.
        graphics.text(font, TextFit.line(font, Component.translatable("screen.ultimateskyblock.journal.moon",
                        Component.translatable("screen.ultimateskyblock.journal.moon." + Math.floorMod(ClientJournal.moon(), 8))),
                        PAYS_W), left + GRID_X, top + MOON_Y, GOLD, false);

        Component pays = Component.translatable("screen.ultimateskyblock.journal.pays");
        // How many 10-pixel pays lines fit between PAYS_Y and the strip, with a floor of one. With
        // height 200 the strip sits at 178, so (178 - 6 - 8 - 110) / 10 + 1 = 6 lines.
        int paysRoom = Math.max(1, (stripY(height) - 6 - 8 - PAYS_Y) / 10 + 1);
        int y = top + PAYS_Y;
        for (FormattedCharSequence line : TextFit.lines(font, pays, PAYS_W, paysRoom)) {
            graphics.text(font, line, left + GRID_X, y, DIM, false);
            y += 10;
        }
        if (TextFit.cut(font, pays, PAYS_W, paysRoom)
                && inside(mouseX, mouseY, left + GRID_X, top + PAYS_Y - 1, PAYS_W, y - (top + PAYS_Y))) {
            tooltip = List.of(pays);          // the room fell short — the whole line offers itself
        }

        // The strip's own hover wins over everything else drawn on this page.
        Component stripTip = strip(graphics, font, left + GRID_X, top + stripY(height), mouseX, mouseY);
        if (stripTip != null) {
            tooltip = List.of(stripTip);
        }

        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    private @Nullable List<Component> detail(GuiGraphicsExtractor graphics, Font font, JournalPayload.Entry entry,
                               int x, int top, int bottom) {
        boolean caught = entry.count() > 0;

        graphics.fill(x, top, x + PORTRAIT, top + PORTRAIT, 0x30000000);
        if (caught) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture(entry, "textures/item/"),
                    x + 1, top + 1, 0, 0, PORTRAIT - 2, PORTRAIT - 2, 16, 16, 16, 16);
        } else {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture(entry, "textures/gui/silhouette/"),
                    x + 1, top + 1, 0, 0, PORTRAIT - 2, PORTRAIT - 2, 16, 16, 16, 16, UNKNOWN);
            graphics.text(font, "?", x + PORTRAIT / 2 - 2, top + PORTRAIT / 2 - 4, TEXT, true);
        }

        // Beside the portrait, not under it.
        int beside = x + PORTRAIT + 4;
        int besideW = DETAIL_W - PORTRAIT - 4;
        int y = top;
        Component title = caught ? name(entry) : Component.translatable("screen.ultimateskyblock.journal.unknown");
        // The title takes up to two lines; everything cut is gathered into one tooltip.
        List<Component> whole = new ArrayList<>();
        whole.add(title.copy().withStyle(ChatFormatting.GOLD));
        // Checked at the same two-line limit that the drawing below uses, so the cut flag matches
        // what is drawn.
        boolean cut = TextFit.cut(font, title, besideW, 2);
        for (FormattedCharSequence line : TextFit.lines(font, title, besideW, 2)) {
            graphics.text(font, line, beside, y, caught ? GOLD : DIM, true);
            y += 10;
        }
        y += 2;

        // The rows below the portrait go in one pass, so they stop before the bottom edge.
        List<Component> below = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        if (caught) {
            Component count = Component.translatable("screen.ultimateskyblock.journal.caught", entry.count());
            graphics.text(font, TextFit.line(font, count, besideW), beside, y, TEXT, false);
            cut |= !TextFit.fits(font, count, besideW);
            whole.add(count);
            y += 11;

            int px = beside;
            for (Grade grade : Grade.values()) {
                // Grades seen arrive as a bitmask indexed by Grade ordinal, so reordering Grade
                // changes which letters light up.
                boolean seen = (entry.grades() & (1 << grade.ordinal())) != 0;
                // Only the first character of each grade's name is shown, so the names should
                // start with distinct letters.
                String letter = grade.displayName().getString().substring(0, 1);
                graphics.text(font, letter, px, y, seen ? colour(grade) : 0xFF5A5A5A, seen);
                px += font.width(letter) + 4;
            }
            y += 11;

            int pip = beside;                               // the mutation boxes, lit when landed
            int landed = 0;
            // Only the low five bits of the mutations mask are read; any higher bits never show.
            for (int i = 0; i < 5; i++) {
                boolean got = (entry.mutations() & (1 << i)) != 0;
                landed += got ? 1 : 0;
                graphics.fill(pip, y + 1, pip + 6, y + 7, got ? GOLD : 0xFF5A5A5A);
                if (!got) {
                    graphics.fill(pip + 1, y + 2, pip + 5, y + 6, 0xFF1E1E1E);
                }
                pip += 8;
            }
            y += 11;
            below.add(Component.translatable("mutation.ultimateskyblock.pips", landed));
            colours.add(landed > 0 ? GOLD : DIM);

            // The biggest measured, once there is one.
            if (entry.best() > 0) {
                below.add(Component.translatable("screen.ultimateskyblock.journal.best", entry.best()));
                colours.add(TEXT);
            }

            // The bites show from REVEAL_BITES catches, the sizes and record from REVEAL_SIZES.
            if (entry.count() >= REVEAL_BITES) {
                // Once a species has REVEAL_BITES catches, its bites line replaces the countdown
                // and the hint. With 3 catches and REVEAL_BITES at 5, the countdown reads 2.
                below.add(Component.translatable("species.ultimateskyblock." + entry.id() + ".bites"));
                colours.add(0xFF80D8E0);
            } else {
                below.add(Component.translatable("screen.ultimateskyblock.journal.learn", REVEAL_BITES - entry.count()));
                colours.add(DIM);
            }
            if (entry.count() >= REVEAL_SIZES) {
                below.add(Component.translatable("screen.ultimateskyblock.journal.sizes", entry.minSize(), entry.maxSize()));
                colours.add(DIM);
                // A record of zero or less counts as none.
                below.add(entry.record() > 0
                        ? Component.translatable("screen.ultimateskyblock.journal.record", entry.holder(), entry.record(), entry.day())
                        : Component.translatable("screen.ultimateskyblock.journal.record_none"));
                colours.add(GOLD);
            }
        }

        // The hint, until the bites are known.
        if (!caught || entry.count() < REVEAL_BITES) {
            below.add(Component.translatable("species.ultimateskyblock." + entry.id() + ".hint")
                    .withStyle(ChatFormatting.ITALIC));
            colours.add(DIM);
        }

        // The rows below start under the portrait, whatever the rows beside it took.
        y = Math.max(y, top + PORTRAIT + 4);

        whole.addAll(below);
        // TextFit.draw reports whether it had to stop at `bottom`; that joins the title and count
        // cuts in deciding whether a tooltip is offered.
        cut |= TextFit.draw(graphics, font, below, colours, x, y, DETAIL_W, bottom, 10);
        // Null means nothing was cut; the species page then keeps the grid or strip tooltip.
        return cut ? TextFit.whole(font, whole) : null;
    }

    private @Nullable Component strip(GuiGraphicsExtractor graphics, Font font, int x, int y, int mouseX, int mouseY) {
        Component label = Component.translatable("screen.ultimateskyblock.journal.now");
        graphics.text(font, label, x, y, TEXT, false);
        int limit = x + PAYS_W * 2;      // the right edge; the stage and depth band are right-aligned to it

        // The stage of the dread, lit from the third stage on.
        int stage = ClientJournal.dread();
        // A dread stage outside 0..3 draws no word and leaves the right edge where it was.
        if (stage >= 0 && stage <= 3) {
            Component word = Component.translatable("dread.ultimateskyblock.word." +
                    new String[]{"calm", "uneasy", "watched", "hunted"}[stage]);
            int wx = limit - font.width(word);
            graphics.text(font, word, wx, y, stage >= 2 ? GOLD : DIM, false);
            limit = wx - 6;
        }

        // The depth band's name and the depth.
        BitingPayload biting = ClientJournal.biting();
        // Band 0 and any index past DepthBand's values draw no depth; band 3 and above are drawn
        // in gold.
        if (biting != null && biting.band() > 0 && biting.band() < DepthBand.values().length) {
            Component depth = Component.translatable("depth.ultimateskyblock."
                    + DepthBand.values()[biting.band()].id()).append(" " + biting.depth());
            int dx = limit - font.width(depth);
            graphics.text(font, depth, dx, y, biting.band() >= 3 ? GOLD : DIM, false);
            limit = dx - 6;
        }

        // With no biting data the strip stops here, after the stage and the depth band are drawn,
        // and offers no tooltip.
        if (biting == null) {
            graphics.text(font, TextFit.line(font, Component.translatable("screen.ultimateskyblock.journal.now_none"), PAYS_W * 2), x, y + 13, DIM, false);
            return null;
        }

        // The fish that would bite. The ids arrive `now` first, then `another`; the mark is drawn
        // from which list an id is in.
        int ix = x + font.width(label) + 6;
        Component tip = null;
        List<String> all = new ArrayList<>(biting.now());
        all.addAll(biting.another());
        if (all.isEmpty()) {
            graphics.text(font, TextFit.line(font, Component.translatable("screen.ultimateskyblock.journal.now_empty"), limit - ix), ix, y, DIM, false);
        }
        for (String id : all) {
            JournalPayload.Entry entry = ClientJournal.entry(id);
            // `continue` rather than `break`, so an id unknown to the journal is skipped without
            // ending the row. Once ix passes the limit, every later id is skipped too.
            if (entry == null || ix > limit) {
                continue;
            }
            // An id in both lists counts as `now` and gets no asterisk.
            boolean another = !biting.now().contains(id);
            fish(graphics, entry, ix, y - 4);
            if (another) {
                // An asterisk marks a fish from the `another` list.
                graphics.text(font, "*", ix + 12, y - 5, GOLD, true);
            }
            if (inside(mouseX, mouseY, ix, y - 4, CELL - 2, CELL - 2)) {
                tip = (entry.count() > 0 ? name(entry)
                        : Component.translatable("screen.ultimateskyblock.journal.unknown"))
                        .copy().append(another
                                ? Component.literal(" (").append(Component.translatable("screen.ultimateskyblock.journal.another")).append(")")
                                : Component.empty());
            }
            ix += CELL;
        }
        if (!biting.another().isEmpty()) {
            // The `another` note is drawn only when that list has fish in it. It takes the same
            // line as the now_none text, which is shown only when there is no biting data.
            graphics.text(font, TextFit.line(font, Component.translatable("screen.ultimateskyblock.journal.another"), PAYS_W * 2), x, y + 13, DIM, false);
        }
        return tip;
    }

    /** The grid and detail panels' boxes on the species page. */
    public List<ScreenRectangle> boxes(int left, int top, int height, boolean chips) {
        if (onSpecies() && !ClientJournal.entries().isEmpty()) {
            int gridRows = (ClientJournal.entries().size() + COLUMNS - 1) / COLUMNS;
            return List.of(
                    TextBoxes.box(left + GRID_X - 3, top + GRID_Y - 3, COLUMNS * CELL + 4, gridRows * CELL + 4),
                    TextBoxes.box(left + DETAIL_X - 4, top + GRID_Y - 3, DETAIL_W + 8, detailBottom(height, chips) - (GRID_Y - 3)));
        }
        return List.of();
    }

    /** Which fish the detail is showing, if one was picked. */
    public @Nullable String selectedId() {
        return selected;
    }

    /** Select a fish — and turn to the species page. */
    public void select(String id) {
        selected = id;
        turn(Page.SPECIES);
    }

    /** The fish the detail panel is showing — picked, or the first entry. */
    public JournalPayload.@Nullable Entry current() {
        List<JournalPayload.Entry> entries = ClientJournal.entries();
        JournalPayload.Entry entry = selected == null ? null : ClientJournal.entry(selected);
        return entry != null ? entry : (entries.isEmpty() ? null : entries.get(0));
    }

    /** Turn to the page with this name, ignoring case. */
    public void showPage(String name) {
        for (Page page : Page.values()) {
            // An unknown name matches no page and leaves the open page as it is.
            if (page.name().equalsIgnoreCase(name)) {
                turn(page);
            }
        }
    }

    /** Fish are the species pages. */
    public boolean onSpecies() {
        // This mirrors the fallback in extract, so callers see the grid before the next draw has
        // turned the page.
        return page == Page.SPECIES || !page.shown();   // a page no longer shown falls back to the grid
    }

    /** The mod-drawn cells on the open page, sectioned by row — fed to the accessibility layer. */
    public List<List<SkillsScreen.Cell>> cells(Font font, int left, int top, int maxBottom) {
        // Without this fallback, a hidden page would give cells that disagree with what extract
        // draws.
        if (!page.shown()) {
            // The open page is no longer shown — fall back so these cells and `extract` agree.
            turn(Page.SPECIES);
        }
        List<List<SkillsScreen.Cell>> rows = new ArrayList<>();

        // The page tabs lead the reading order.
        List<Page> shown = shownPages();
        if (shown.size() >= 2) {
            List<SkillsScreen.Cell> tabs = new ArrayList<>();
            int x = left + TABS_RIGHT;
            for (int i = shown.size() - 1; i >= 0; i--) {   // right-anchored, like the drawing
                Page page = shown.get(i);
                int w = font.width(page.label());
                x -= w;
                Component state = Component.translatable(page == this.page
                        ? "accessibility.ultimateskyblock.state.showing"
                        : "accessibility.ultimateskyblock.state.show");
                // Inserting at index 0 turns the right-to-left walk back into left-to-right
                // reading order.
                tabs.add(0, new SkillsScreen.Cell(
                        Component.translatable("accessibility.ultimateskyblock.knowledge.page", page.label(), state),
                        x - 2, top + 6, w + 4, 11,
                        () -> turn(page), null));
                x -= TAB_GAP;
            }
            rows.add(tabs);
        }

        switch (this.page) {
            case LEGENDS -> { /* No cells for the legends here. */ }
            case DECKS -> JournalDecks.cells(left, top, maxBottom).forEach(cell -> rows.add(List.of(cell)));
            default -> {                                    // The grid: one row per grid line.
                List<JournalPayload.Entry> entries = ClientJournal.entries();
                for (int i = 0; i < entries.size(); i++) {
                    if (i % COLUMNS == 0) {
                        rows.add(new ArrayList<>());
                    }
                    JournalPayload.Entry entry = entries.get(i);
                    Component said = entry.count() > 0
                            ? Component.translatable("accessibility.ultimateskyblock.knowledge.caught", entry.count())
                            : Component.translatable("accessibility.ultimateskyblock.knowledge.find",
                            Component.translatable("species.ultimateskyblock." + entry.id() + ".hint"));
                    Component name = entry.count() > 0 ? name(entry)
                            : Component.translatable("accessibility.ultimateskyblock.knowledge.unknown_fish");
                    // A row opens at every multiple of COLUMNS, so the last row always exists
                    // before a cell is added to it.
                    rows.get(rows.size() - 1).add(new SkillsScreen.Cell(
                            Component.translatable("accessibility.ultimateskyblock.knowledge.entry",
                                    name, said, i + 1, entries.size()),
                            left + GRID_X + (i % COLUMNS) * CELL, top + GRID_Y + (i / COLUMNS) * CELL,
                            CELL - 2, CELL - 2, () -> selected = entry.id(),
                            // The shown fish offers the detail's cut words; the others their name and hint.
                            () -> entry == current() && detailCut != null ? detailCut
                                    : List.of(entry.count() > 0 ? name(entry).copy().withStyle(ChatFormatting.GOLD)
                                    : Component.translatable("screen.ultimateskyblock.journal.unknown").withStyle(ChatFormatting.GRAY),
                                    Component.translatable("species.ultimateskyblock." + entry.id() + ".hint")
                                            .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC))));
                }
            }
        }
        return rows;
    }

    /** A click in screen coordinates: the tabs first, then the open page. */
    public boolean clicked(Font font, int left, int top, double mouseX, double mouseY) {
        // Tabs are checked before the page, so a tab overlapping the page's own hit areas takes
        // the click.
        Page tab = tabAt(font, left, top, mouseX, mouseY);
        if (tab != null) {
            turn(tab);
            return true;
        }
        return switch (page) {
            case LEGENDS -> JournalLegends.clicked(font, left, top, mouseX, mouseY);
            case DECKS -> JournalDecks.clicked(font, left, top, mouseX, mouseY);
            default -> pick(left, top, mouseX, mouseY);
        };
    }

    private boolean pick(int left, int top, double mouseX, double mouseY) {
        List<JournalPayload.Entry> entries = ClientJournal.entries();
        for (int i = 0; i < entries.size(); i++) {
            int x = left + GRID_X + (i % COLUMNS) * CELL;
            int y = top + GRID_Y + (i / COLUMNS) * CELL;
            if (inside(mouseX, mouseY, x, y, CELL - 2, CELL - 2)) {
                // Selecting a fish does not change the page; pick only runs while the species page
                // is open.
                selected = entries.get(i).id();
                return true;
            }
        }
        return false;
    }

    private static void fish(GuiGraphicsExtractor graphics, JournalPayload.Entry entry, int x, int y) {
        if (entry.count() > 0) {
            // A caught fish shows its real item; an uncaught one shows a silhouette tinted
            // UNKNOWN.
            graphics.item(new ItemStack(entry.item()), x, y);
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture(entry, "textures/gui/silhouette/"),
                x, y, 0, 0, 16, 16, 16, 16, UNKNOWN);
    }

    /** The texture in the same namespace as the item's id, under the given folder. */
    private static Identifier texture(JournalPayload.Entry entry, String folder) {
        Identifier id = BuiltInRegistries.ITEM.getKey(entry.item().value());
        // For an item id ns:path and the folder textures/item/, this gives
        // ns:textures/item/path.png.
        return Identifier.fromNamespaceAndPath(id.getNamespace(), folder + id.getPath() + ".png");
    }

    /** A grade's ink. */
    public static int colour(Grade grade) {
        return grade.argb();
    }

    private static Component name(JournalPayload.Entry entry) {
        return new ItemStack(entry.item()).getHoverName();
    }

    static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open bounds, so two cells side by side never both claim a border pixel.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
