/*
 * Builds the bestiary tab: it assembles an ordered list of bosses, creatures and an optional eater
 * page from client-side data, then draws that list beside the page of the selected entry. The same
 * rows are also exposed as text boxes and accessible cells. Each entry point rebuilds the list
 * through ordered() and calls settle() before using listScroll, so drawing, hit-testing and
 * accessibility all see the same window of rows. Selection, list scroll and page scroll are
 * instance state shared by drawing, clicking, wheel scrolling and keyboard stepping. Page content
 * is built as Line records wrapped to the page width, so both the drawn page and the screen-reader
 * text come from the same lines.
 */
package no.garnera.ultimateskyblock.client.skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.Ledger;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.client.eater.ClientEaterPage;
import no.garnera.ultimateskyblock.client.knowledge.BossPane;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.BestiaryPayload;
import no.garnera.ultimateskyblock.network.OptionsPayload;
import no.garnera.ultimateskyblock.ui.BossOdds;

import org.jspecify.annotations.Nullable;

/**
 * The bestiary tab of the skills screen: a list of bosses and creatures, and
 * the page of the one selected.
 */
public final class BestiaryView {
    /**
     * Layout in GUI pixels, measured from the panel's left edge: the list column starts at 8 and
     * is 92 wide, and the page column starts at 106 and is 138 wide.
     */
    private static final int LIST_X = 8, LIST_W = 92, PAGE_X = 106, PAGE_W = 138;
    /**
     * TOP is the distance from the panel top to the first list row and the first page line, and
     * BOTTOM is the margin kept free at the foot of the panel. Each list row is ROW pixels tall
     * and each page line is LINE pixels tall.
     */
    private static final int TOP = 22, BOTTOM = 8, ROW = 16, LINE = 9;
    private static final int ARROW_W = 9;
    /**
     * ARGB colours: TEXT is used for known entries and reached ranks, DIM for sighted entries and
     * secondary lines, and FAINT for unseen entries, locked ranks and scroll arrows.
     */
    private static final int TEXT = 0xFFFFFFFF, DIM = 0xFFA8A8A8, FAINT = 0xFF6A6A6A;
    private static final int GOLD = 0xFFFFD35A, SELECTED = 0x40FFFFFF;

    /**
     * Position in this list is the third sort key in creatures(). A family that is not listed gets
     * FAMILIES.size(), which is 14, so it sorts after every listed family.
     */
    private static final List<String> FAMILIES = List.of(
            "zombie", "skeleton", "spider", "creeper", "end", "phantom", "illager",
            "slime", "nether", "piglin", "guardian", "silverfish", "creaking", "boss");

    /**
     * Indexed by rank. Slot 0 is empty because rank 0 grants nothing. lines() reads slot rank + 1
     * to name what the next rank gives, so rank 2 looks up "weak_spot".
     */
    private static final String[] RANK_NAMES = {"", "read", "tell", "weak_spot", "guard", "trick"};
    /** Prefix of the list ids given to bosses. */
    public static final String BOSS_PREFIX = "ultimateskyblock:boss/";
    /** List id of the eater page. */
    public static final String PAGE_KIND = "ultimateskyblock:eater_page";
    /** Every creature entry: known first, then sighted, then unseen. */
    static List<BestiaryPayload.Entry> creatures() {
        // Sorts a copy, so the list that ClientBestiary hands out keeps its own order.
        List<BestiaryPayload.Entry> out = new ArrayList<>(ClientBestiary.entries());
        // Keys in order: the group (known 0, sighted 1, unseen 2), then rank with the highest
        // first, then family position, then display name. For example, two known zombies of rank 3
        // and rank 1 put rank 3 first, and equal ranks fall back to the family, then the name.
        out.sort(Comparator.comparingInt(BestiaryView::group)
                .thenComparing(Comparator.comparingInt((BestiaryPayload.Entry e) -> ClientBestiary.rank(e)).reversed())
                .thenComparingInt(e -> family(e.family()))
                .thenComparing(e -> BestiaryData.name(e.kind()).getString()));
        return out;
    }

    /** What the list shows: the bosses, then the creatures with the page among them. */
    static List<BestiaryPayload.Entry> ordered() {
        // withPage sees only the sorted creatures, so its count of leading known rows runs over
        // creatures alone. The bosses are put in front afterwards.
        return withBosses(withPage(creatures(), ClientEaterPage.present()));
    }

    /** The bosses by tier, ahead of the rest. */
    static List<BestiaryPayload.Entry> withBosses(List<BestiaryPayload.Entry> rest) {
        List<Bosses.Def> defs = new ArrayList<>(Bosses.all());
        // List.sort is stable, so bosses of the same tier keep the order in which Bosses.all()
        // returned them.
        defs.sort(Comparator.comparingInt(Bosses.Def::tier));
        List<BestiaryPayload.Entry> out = new ArrayList<>();
        for (Bosses.Def def : defs) {
            BossOdds.State state = BossPane.entry(def.id()).state();
            // A boss row is built from its BossPane state rather than from bestiary data. The
            // second field is 1 only for KNOWN, the eighth flag is false only for UNSEEN, and the
            // family is "boss". Its kind is BOSS_PREFIX plus the boss id, which bossOf and
            // bossState strip off again.
            out.add(new BestiaryPayload.Entry(BOSS_PREFIX + def.id(),
                    state == BossOdds.State.KNOWN ? 1 : 0, 0, false, "boss",
                    "", "", state != BossOdds.State.UNSEEN, List.of(), List.of()));
        }
        out.addAll(rest);
        return out;
    }

    public static boolean isBoss(BestiaryPayload.Entry entry) {
        // Boss rows are told apart only by this prefix on their kind.
        return entry.kind().startsWith(BOSS_PREFIX);
    }

    static Bosses.Def bossOf(BestiaryPayload.Entry entry) {
        // Recovers the boss id by cutting off the prefix. orElseThrow means that a boss row whose
        // id no longer resolves throws NoSuchElementException.
        return Bosses.def(entry.kind().substring(BOSS_PREFIX.length())).orElseThrow();
    }

    private static BossOdds.State bossState(BestiaryPayload.Entry entry) {
        // Uses the same id recovery as bossOf, but goes straight to BossPane, so it needs no
        // definition lookup.
        return BossPane.entry(entry.kind().substring(BOSS_PREFIX.length())).state();
    }

    /** The page goes right after the known creatures. */
    static List<BestiaryPayload.Entry> withPage(List<BestiaryPayload.Entry> sorted, boolean present) {
        List<BestiaryPayload.Entry> out = new ArrayList<>(sorted);
        if (present) {
            // Counts the leading known rows. For known, known, sighted, unseen, at ends as 2 and
            // the page becomes the third row. With nothing known it goes first, and with
            // everything known it goes last.
            int at = 0;
            while (at < out.size() && out.get(at).known()) at++;
            // The page has no bestiary data of its own, so its row is built with fixed fields and
            // with "boss" as its family.
            out.add(at, new BestiaryPayload.Entry(PAGE_KIND, 1, 0, false,
                    "boss", "", "", true, List.of(), List.of()));
        }
        return out;
    }

    /** Rows that are creatures, not the page or a boss. */
    static long creatureCount(List<BestiaryPayload.Entry> rows) {
        // Feeds the total shown in the header, so that the page and boss rows do not inflate it.
        return rows.stream().filter(e -> !isPage(e) && !isBoss(e)).count();
    }

    /** A full name, for the tip a cramped row hands you. */
    private static Component rowName(BestiaryPayload.Entry entry) {
        // Bosses show their literal name, while creatures and the page use translated names.
        if (isBoss(entry)) return Component.literal(bossOf(entry).name());
        return isPage(entry) ? Component.translatable(ClientEaterPage.titleKey())
                : BestiaryData.name(entry.kind());
    }

    static boolean isPage(BestiaryPayload.Entry entry) {
        return PAGE_KIND.equals(entry.kind());
    }

    private static int group(BestiaryPayload.Entry entry) {
        // Known outranks sighted, so an entry that is both lands in group 0.
        return entry.known() ? 0 : entry.sighted() ? 1 : 2;
    }

    private static int family(String family) {
        // For example, "spider" gives 2, and an unlisted family gives 14.
        int at = FAMILIES.indexOf(family);
        return at < 0 ? FAMILIES.size() : at;
    }

    static int unseen() {
        // Counts raw bestiary entries only, so bosses and the page are never included. The result
        // appears on an unseen creature's page.
        return (int) ClientBestiary.entries().stream().filter(e -> !e.sighted()).count();
    }

    /**
     * Translucent overlay drawn over the icon of an unseen entry, before the unknown sprite is
     * drawn on top.
     */
    private static final int SHADE = 0xD0101018;
    /**
     * Fill of the rank-progress bar on a creature page.
     */
    private static final int BAR = 0xFF80FF20;
    /**
     * Empty track behind both the progress bar and the list scrollbar.
     */
    private static final int BAR_EMPTY = 0xFF1E1E1E;
    /**
     * Colour of a grudge line once someone has avenged it.
     */
    private static final int MARK = 0xFFB08878;
    /**
     * Kind of the selected row. It is null until extract picks a default. It can name a kind that
     * is no longer listed, in which case extract picks again.
     */
    private @Nullable String selected;
    /**
     * Index of the first visible list row. settle() keeps it within 0 to size minus rows.
     */
    private int listScroll;
    /**
     * Page scroll, counted in LINE steps. Creature pages treat it as a line index, and boss pages
     * multiply it by LINE to get a pixel offset.
     */
    private int pageScroll;
    /**
     * Pixels taken off the bottom of the page inset. boxes and extract read it on every call.
     */
    private int reserve;
    /** Scroll the list to the selection on the next settle instead of leaving it where it was. */
    private boolean reveal;

    /** How many rows of the list fit in the panel. */
    public int rows(int panelH) {
        // For example, panelH 200 gives (200 - 22 - 8) / 16 = 10 rows. The floor of 1 keeps one
        // row even in a tiny panel.
        return Math.max(1, (panelH - TOP - BOTTOM) / ROW);
    }

    /** The list may not scroll past its last page, or it comes back with blank rows. */
    private void settle(List<BestiaryPayload.Entry> entries, int rows) {
        // reveal is set only by select(), so a scroll correction happens once per selection made
        // through it.
        if (reveal && selected != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).kind().equals(selected)) {
                    // Pull the selection into view without discarding the scroll
                    // position you were already at; only move when it is off-screen.
                    listScroll = Mth.clamp(listScroll, Math.max(0, i - rows + 1), i);
                }
            }
            // Cleared even when the selection is not in the list, so a stale reveal cannot move
            // the list on a later call.
            reveal = false;
        }
        // Runs after the reveal step, so its result is bounded too. With 25 entries and 10 rows
        // the maximum is 15. With fewer entries than rows the maximum is 0, so the list snaps to
        // the top.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, entries.size() - rows));
    }

    /** The list, its visible rows and the page, as text boxes. */
    public List<ScreenRectangle> boxes(int left, int top, int panelH) {
        List<BestiaryPayload.Entry> entries = ordered();
        int rows = rows(panelH);
        // Settling here keeps these boxes on exactly the rows that extract draws.
        settle(entries, rows);
        int x = left + LIST_X, y = top + TOP;
        List<ScreenRectangle> out = new ArrayList<>();
        int listH = rows * ROW;
        // Outer box matching the list inset that extract draws.
        out.add(TextBoxes.box(x - 4, y - 3, LIST_W + 8, listH + 4));
        // One box per visible row, which is fewer than rows near the end. For example, 12 entries
        // with scroll 5 and 10 rows give 7 boxes.
        for (int i = 0; i < Math.min(entries.size() - listScroll, rows); i++) {
            out.add(TextBoxes.box(x - 2, y + i * ROW - 1, LIST_W + 2, ROW));
        }
        // The page box runs from just above the first row down to the panel bottom, less BOTTOM
        // and the reserve. This is the same rectangle as the page inset.
        out.add(TextBoxes.box(left + PAGE_X - 4, y - 3, PAGE_W + 8,
                top + panelH - BOTTOM - reserve - y + 4));
        return out;
    }

    /** Pixels kept free below the page. */
    public void reserve(int pixels) {
        reserve = pixels;
    }

    /** One accessible cell per visible row of the list. */
    public List<SkillsScreen.Cell> cells(int left, int top, int panelH) {
        List<BestiaryPayload.Entry> entries = ordered();
        int rows = rows(panelH);
        settle(entries, rows);
        List<SkillsScreen.Cell> out = new ArrayList<>();
        // Walks the same window of rows that extract draws, so each cell lines up with a drawn
        // row.
        for (int i = listScroll; i < Math.min(entries.size(), listScroll + rows); i++) {
            BestiaryPayload.Entry entry = entries.get(i);
            Component name;
            Component detail;
            if (isBoss(entry)) {
                Bosses.Def def = bossOf(entry);
                BossOdds.State state = bossState(entry);
                // An unseen boss hides its name, just as an unseen creature does. Its detail text
                // carries the boss's rumour instead.
                name = state == BossOdds.State.UNSEEN
                        ? Component.translatable("accessibility.ultimateskyblock.knowledge.unseen_creature")
                        : Component.literal(def.name());
                // The switch covers all three states, so every boss row gets some detail text.
                detail = switch (state) {
                    case UNSEEN -> Component.translatable(
                            "accessibility.ultimateskyblock.knowledge.boss_unseen",
                            Component.translatable("knowledge.ultimateskyblock.boss." + def.id() + ".rumour"));
                    case SEEN -> Component.translatable("accessibility.ultimateskyblock.knowledge.boss_seen");
                    case KNOWN -> Component.translatable(
                            "accessibility.ultimateskyblock.knowledge.boss_known",
                            BossPane.entry(def.id()).kills());
                };
            } else if (isPage(entry)) {
                name = Component.translatable(ClientEaterPage.titleKey());
                detail = Component.translatable("accessibility.ultimateskyblock.knowledge.seen");
            } else if (entry.known()) {
                name = BestiaryData.name(entry.kind());
                detail = Component.translatable(
                        "accessibility.ultimateskyblock.knowledge.rank", ClientBestiary.rank(entry));
            } else if (entry.sighted()) {
                name = BestiaryData.name(entry.kind());
                detail = Component.translatable("accessibility.ultimateskyblock.knowledge.seen");
            } else {
                // An unseen creature gets its hint, not its name.
                name = Component.translatable("accessibility.ultimateskyblock.knowledge.unseen_creature");
                // The hint key uses the part of the kind after its first colon, so a kind "a:b"
                // gives "bestiary.ultimateskyblock.page.b.hint". A kind without a colon uses the
                // whole kind, because indexOf returns -1.
                detail = Component.translatable("accessibility.ultimateskyblock.knowledge.find",
                        Component.translatable("bestiary.ultimateskyblock.page."
                                + entry.kind().substring(entry.kind().indexOf(':') + 1) + ".hint"));
            }
            String kind = entry.kind();
            boolean cut = rowCut(Minecraft.getInstance().font, entry);
            // The position text counts from 1 over the whole list, bosses and page included. The y
            // position uses i - listScroll, the same offset as the row boxes. Activating a cell
            // goes through select(), so reveal is set.
            out.add(new SkillsScreen.Cell(
                    Component.translatable("accessibility.ultimateskyblock.knowledge.entry",
                            name, detail, i + 1, entries.size()),
                    left + LIST_X - 2, top + TOP + (i - listScroll) * ROW - 1, LIST_W + 2, ROW,
                    () -> select(kind),
                    // A cut name gets a tip with the full one.
                    cut ? () -> List.of(rowName(entry)) : null));
        }
        return out;
    }

    /** A cell for the selected boss's odds line, if it has one. */
    public SkillsScreen.@Nullable Cell oddsCell(int left, int top, int panelH) {
        for (BestiaryPayload.Entry entry : ordered()) {
            // Only the selected boss row can give a cell. Creature and page selections fall
            // through to null.
            if (!entry.kind().equals(selected) || !isBoss(entry)) continue;
            Component odds = BossPane.odds(bossOf(entry));
            // A null line from BossPane.odds means no cell. Otherwise the cell covers the page
            // column from just above TOP downward.
            return odds == null ? null : new SkillsScreen.Cell(
                    odds, left + PAGE_X - 2, top + TOP - 1, PAGE_W + 4, panelH - TOP, null, null);
        }
        return null;
    }

    /** Scrolls the list by a row when a step goes past its first or last visible row. */
    public boolean scrollEdge(int direction, int panelH, boolean onFirst, boolean onLast) {
        int size = ordered().size(), rows = rows(panelH);
        // Steps only when focus sits on the visible edge row and more rows lie beyond it. With 12
        // entries and 10 rows, the scroll can rise to 2 and no further.
        if (direction > 0 && onLast && listScroll + rows < size) {
            listScroll++;
            return true;
        }
        if (direction < 0 && onFirst && listScroll > 0) {
            listScroll--;
            return true;
        }
        return false;
    }

    /** The kind of the entry whose id is, or ends with, the given path. */
    public static @Nullable String kindOfPath(String path) {
        for (BestiaryPayload.Entry entry : ClientBestiary.entries()) {
            // Accepts an exact match or a suffix after a colon, so "zombie" matches "x:zombie" but
            // not "x:baby_zombie". The first match in entries() order wins. Bosses and the page
            // are not in entries(), so they are never returned.
            if (entry.kind().equals(path) || entry.kind().endsWith(":" + path)) return entry.kind();
        }
        return null;
    }

    public BestiaryPayload.@Nullable Entry current() {
        return selected == null ? null : ClientBestiary.entry(selected);
    }

    /** Selects the list row under the mouse. */
    public boolean clicked(int left, int top, int panelH, double mouseX, double mouseY) {
        List<BestiaryPayload.Entry> entries = ordered();
        int rows = rows(panelH);
        // Settles first so that the hit test uses the same listScroll as the drawn rows.
        settle(entries, rows);
        int x = left + LIST_X, y = top + TOP;
        // The hit area starts 2 pixels left of the list, to match the row highlight. Clicks below
        // the list are rejected by the row check that follows.
        if (mouseX < x - 2 || mouseX >= x + LIST_W || mouseY < y) return false;
        // For example, with the first row at top+22, a click at top+60 gives (60 - 22) / 16 = 2,
        // so it lands on row listScroll + 2.
        int row = listScroll + (int) ((mouseY - y) / ROW);
        if (row >= listScroll + rows || row >= entries.size()) return false;
        // picked runs before selected is updated, because it compares against the old selection so
        // that it sends only on a change. No reveal is needed, since the clicked row is already
        // visible.
        picked(entries.get(row).kind());
        selected = entries.get(row).kind();
        pageScroll = 0;
        return true;
    }

    public boolean scrolled(int left, double mouseX, double scrollY) {
        // Turns the wheel delta into a single step of -1, 0 or 1. Wheeling up, which is positive,
        // scrolls toward the top.
        int dir = (int) -Math.signum(scrollY);
        // Pointer positions left of the page inset scroll the list, and the rest scroll the page.
        // Only the lower bound is applied here. settle() and the page drawing clamp the upper end
        // on the next draw.
        if (mouseX < left + PAGE_X - 4) listScroll = Math.max(0, listScroll + dir);
        else pageScroll = Math.max(0, pageScroll + dir);
        return true;
    }

    /** Tells the server when the selection moves onto a boss or the page. */
    private void picked(String kind) {
        // Sends only when the selection moves onto a boss it was not already on, and only if the
        // server accepts OptionsPayload. Reselecting the same boss sends nothing.
        if (kind.startsWith(BOSS_PREFIX) && !kind.equals(selected)
                && ClientPlayNetworking.canSend(OptionsPayload.TYPE))
            ClientPlayNetworking.send(new OptionsPayload(OptionsPayload.Action.BOSS_ENTRY_OPENED,
                    kind.substring(BOSS_PREFIX.length())));
        // Same rule for the eater page, which sends EATER_PAGE_READ with no argument.
        if (PAGE_KIND.equals(kind) && !kind.equals(selected)
                && ClientPlayNetworking.canSend(OptionsPayload.TYPE))
            ClientPlayNetworking.send(new OptionsPayload(OptionsPayload.Action.EATER_PAGE_READ));
    }

    public @Nullable String selected() { return selected; }

    public void select(String kind) {
        picked(kind);
        selected = kind;
        pageScroll = 0;
        reveal = true; // keep the list where the player left it, but show the choice
    }

    /** The page as a screen reader gets it, already split on the pixel width. */
    public List<String> pageText(Font font) {
        List<String> out = new ArrayList<>();
        for (BestiaryPayload.Entry entry : ordered()) {
            if (!entry.kind().equals(selected)) continue;
            // Boss text comes from BossPane, wrapped to the page width, instead of from lines().
            if (isBoss(entry)) {
                out.addAll(BossPane.text(font, bossOf(entry), PAGE_W));
                continue;
            }
            for (Line line : lines(font, entry)) {
                StringBuilder text = new StringBuilder();
                // Flattens each wrapped line to plain code points and drops styling, so a screen
                // reader gets bare text.
                line.text().accept((i, style, cp) -> {
                    text.appendCodePoint(cp);
                    return true;
                });
                out.add(text.toString());
            }
        }
        return out;
    }

    public @Nullable List<Component> extract(GuiGraphicsExtractor graphics, Font font, int left, int top,
                                             int panelH, int mouseX, int mouseY) {
        List<Component> tip = null;
        // The header spans both columns, from the list's left edge to the page's right edge: 106 +
        // 138 - 8 = 236 pixels.
        int headerW = PAGE_X + PAGE_W - LIST_X;
        List<BestiaryPayload.Entry> entries = ordered();
        List<BestiaryPayload.Entry> kinds = creatures();
        // Counts known entries among creatures only, so that bosses and the page never add to the
        // known total.
        long known = kinds.stream().filter(BestiaryPayload.Entry::known).count();
        // When marks are above zero, a second header format adds the mark count as a third
        // argument.
        Component header = ClientBestiary.marks() > 0
                ? Component.translatable("screen.ultimateskyblock.bestiary.header_marks",
                        known, creatureCount(entries), ClientBestiary.marks())
                : Component.translatable("screen.ultimateskyblock.bestiary.header",
                        known, creatureCount(entries));
        // Red Moon notice at the right end of the header.
        if (ClientRedMoon.active() || ClientRedMoon.nextNight() > 0) {
            Component warning = ClientRedMoon.active()
                    ? Component.translatable("screen.ultimateskyblock.bestiary.red_moon_now")
                    : Component.translatable("screen.ultimateskyblock.bestiary.red_moon_next",
                            ClientRedMoon.nextNight());
            // The notice is right-aligned to the page's right edge. The header width then shrinks
            // by the notice's width plus a 6-pixel gap, so the two never overlap.
            graphics.text(font, warning, left + PAGE_X + PAGE_W - font.width(warning),
                    top + LINE, 0xFFE0585A, false);
            headerW -= font.width(warning) + 6;
        }
        graphics.text(font, TextFit.line(font, header, headerW), left + LIST_X, top + LINE, DIM, false);
        // A tip with the full header appears only when the header was cut and the pointer lies
        // over its 10-pixel-tall line.
        if (!TextFit.fits(font, header, headerW)
                && mouseX >= left + LIST_X && mouseX < left + LIST_X + headerW
                && mouseY >= top + LINE - 1 && mouseY < top + LINE + 9)
            tip = List.of(header);
        // With no rows at all, only the empty message is drawn, across both columns. There are no
        // insets and no selection.
        if (entries.isEmpty()) {
            graphics.text(font, TextFit.line(font, Component.translatable("screen.ultimateskyblock.bestiary.empty"),
                    PAGE_X + PAGE_W - LIST_X), left + LIST_X, top + TOP, DIM, false);
            return tip;
        }
        if (selected == null || entries.stream().noneMatch(e -> e.kind().equals(selected))) {
            // Open on the first creature rather than on a boss, if there is one.
            selected = (kinds.isEmpty() ? entries.getFirst() : kinds.getFirst()).kind();
            pageScroll = 0;
        }
        int rows = rows(panelH);
        settle(entries, rows);
        int x = left + LIST_X, y = top + TOP;
        BestiaryPayload.Entry page = null;
        // The list and the page are drawn as insets.
        int listH = rows * ROW;
        // The insets are drawn before the rows so that row text and icons appear on top of them.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET,
                x - 4, y - 3, LIST_W + 8, listH + 4);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET,
                left + PAGE_X - 4, y - 3, PAGE_W + 8,
                top + panelH - BOTTOM - reserve - y + 4);
        for (int i = listScroll; i < Math.min(entries.size(), listScroll + rows); i++) {
            BestiaryPayload.Entry entry = entries.get(i);
            boolean chosen = entry.kind().equals(selected);
            // The highlight spans the same rectangle as the row's hit area and its box.
            if (chosen) graphics.fill(x - 2, y - 1, x + LIST_W, y + ROW - 1, SELECTED);
            row(graphics, font, entry, x, y);
            // A hovered row sets the tip only when its name is cut. A row tip replaces any header
            // tip set earlier.
            if (mouseX >= x - 2 && mouseX < x + LIST_W && mouseY >= y - 1 && mouseY < y + ROW - 1
                    && rowCut(font, entry))
                tip = List.of(rowName(entry));
            y += ROW;
        }
        // Searches the whole list rather than only the visible rows, so the page still shows when
        // the selection has scrolled out of view.
        for (BestiaryPayload.Entry entry : entries) if (entry.kind().equals(selected)) page = entry;
        if (entries.size() > rows) {
            int trackH = rows * ROW;
            // For example, 25 entries and 10 rows give a track of 160 and a thumb of 160 * 10 / 25
            // = 64 pixels, with 8 as the minimum. At scroll 15, at = 96 * 15 / 15 = 96, which puts
            // the thumb at the bottom.
            int thumb = Math.max(8, trackH * rows / entries.size());
            int at = (trackH - thumb) * listScroll / Math.max(1, entries.size() - rows);
            graphics.fill(x + LIST_W + 1, top + TOP, x + LIST_W + 2, top + TOP + trackH, BAR_EMPTY);
            graphics.fill(x + LIST_W + 1, top + TOP + at, x + LIST_W + 2, top + TOP + at + thumb, FAINT);
        }
        if (page != null) page(graphics, font, page, left + PAGE_X, top + TOP, top + panelH - BOTTOM - reserve);
        return tip;
    }

    /** How wide a row's name may be before it is cut. */
    private static int nameWidth(Font font, BestiaryPayload.Entry entry) {
        // The page row has no numeral, so its name gets the full 72 pixels.
        if (isPage(entry)) return 72;
        if (isBoss(entry)) {
            int tier = font.width(Ledger.numeral(bossOf(entry).tier()));
            // The name width is reduced by the right-aligned tier numeral plus a 3-pixel gap. A
            // numeral 10 pixels wide leaves 59.
            return 72 - tier - 3;
        }
        int rank = ClientBestiary.rank(entry);
        // Rank 0 shows no numeral, so only the 3-pixel gap is taken and 69 pixels remain.
        int rankW = font.width(rank > 0 ? Ledger.numeral(rank) : "");
        return 72 - rankW - 3;
    }

    private static boolean rowCut(Font font, BestiaryPayload.Entry entry) {
        if (isPage(entry)) {
            // The page title is always shown, so it is cut whenever it does not fit.
            return !TextFit.fits(font, Component.translatable(ClientEaterPage.titleKey()), nameWidth(font, entry));
        }
        if (isBoss(entry)) {
            // An unseen boss or creature shows "???", which never counts as cut, so only sighted
            // rows can get a name tip.
            return entry.sighted() && !TextFit.fits(font, Component.literal(bossOf(entry).name()),
                    nameWidth(font, entry));
        }
        return entry.sighted() && !TextFit.fits(font, BestiaryData.name(entry.kind()),
                nameWidth(font, entry));
    }

    private void row(GuiGraphicsExtractor graphics, Font font, BestiaryPayload.Entry entry, int x, int y) {
        if (isPage(entry)) {
            // Icons are drawn 1 pixel above the row's text baseline area, so the 16-pixel item
            // fills the 16-pixel row.
            graphics.item(new ItemStack(Items.WRITTEN_BOOK), x, y - 1);
            graphics.text(font, TextFit.line(font, Component.translatable(
                    ClientEaterPage.titleKey()).getString(), nameWidth(font, entry)),
                    x + 19, y + 3, 0xFFFFFFFF, false);
            return;
        }
        if (isBoss(entry)) {
            Bosses.Def def = bossOf(entry);
            graphics.item(bossEgg(def), x, y - 1);
            // An unseen boss gets the same shade and unknown sprite as an unseen creature.
            if (!entry.sighted()) {
                graphics.fill(x, y - 1, x + 16, y + 15, SHADE);
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.UNKNOWN, x, y - 1, 16, 16);
            }
            String tier = Ledger.numeral(def.tier());
            graphics.text(font, TextFit.line(font, entry.sighted() ? def.name() : "???", nameWidth(font, entry)),
                    x + 19, y + 3, entry.known() ? TEXT : entry.sighted() ? DIM : FAINT, false);
            // The tier numeral is drawn right-aligned even for an unseen boss.
            graphics.text(font, tier, x + LIST_W - 2 - font.width(tier), y + 3, FAINT, false);
            return;
        }
        graphics.item(egg(entry.kind()), x, y - 1);
        if (!entry.sighted()) {
            graphics.fill(x, y - 1, x + 16, y + 15, SHADE);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.UNKNOWN, x, y - 1, 16, 16);
        }
        int rank = ClientBestiary.rank(entry);
        String numeral = rank > 0 ? Ledger.numeral(rank) : "";
        String name = entry.sighted() ? BestiaryData.name(entry.kind()).getString() : "???";
        graphics.text(font, TextFit.line(font, name, nameWidth(font, entry)),
                x + 19, y + 3, entry.known() ? TEXT : entry.sighted() ? DIM : FAINT, false);
        // Rank 0 draws no numeral. From rank 5 up, the numeral is drawn in gold.
        if (!numeral.isEmpty())
            graphics.text(font, numeral, x + LIST_W - 2 - font.width(numeral), y + 3,
                    rank >= 5 ? GOLD : TEXT, false);
    }

    private void page(GuiGraphicsExtractor graphics, Font font, BestiaryPayload.Entry entry,
                      int x, int top, int bottom) {
        // Bosses have a page of their own.
        if (isBoss(entry)) {
            bossPage(graphics, font, entry, x, top, bottom);
            return;
        }
        List<Line> lines = lines(font, entry);
        // The number of whole lines that fit. For example, a height of 150 gives 16 lines.
        int visible = (bottom - top) / LINE;
        // This clamp bounds a page scroll that scrolled() left unbounded above.
        pageScroll = Mth.clamp(pageScroll, 0, Math.max(0, lines.size() - visible));
        int y = top;
        // The + 1 lets the last line end one pixel past the bottom, so that a height that is an
        // exact multiple of LINE still fits its final line.
        for (int i = pageScroll; i < lines.size() && y + LINE <= bottom + 1; i++) {
            Line line = lines.get(i);
            // A bar line carries a fraction from 0 to 1 and empty text, while text lines carry -1.
            if (line.bar() >= 0) {
                graphics.fill(x, y + 2, x + PAGE_W, y + 4, BAR_EMPTY);
                // The filled width is PAGE_W times the fraction, so 0.5 fills 69 of the 138
                // pixels.
                graphics.fill(x, y + 2, x + (int) Math.round(PAGE_W * line.bar()), y + 4, line.colour());
            } else graphics.text(font, line.text(), x, y, line.colour(), false);
            y += LINE;
        }
        if (lines.size() > visible) {
            // Shows ▼ while more lines remain below, and ▲ once the end is reached.
            String more = pageScroll + visible < lines.size() ? "▼" : "▲";
            graphics.text(font, more, x + PAGE_W - font.width(more), bottom - LINE + 1, FAINT, false);
        }
    }

    /** A boss page, drawn by {@link BossPane} and scrolled a line at a time. */
    private void bossPage(GuiGraphicsExtractor graphics, Font font, BestiaryPayload.Entry entry,
                          int x, int top, int bottom) {
        Bosses.Def def = bossOf(entry);
        int total = BossPane.height(font, def, PAGE_W);
        int view = bottom - top;
        // BossPane measures in pixels, while the scroll counts in lines, so the maximum is rounded
        // up. With total 200 and view 150, (50 + 8) / 9 = 6 lines, which is a 54-pixel offset and
        // covers the 50-pixel excess.
        pageScroll = Mth.clamp(pageScroll, 0, Math.max(0, (total - view + LINE - 1) / LINE));
        BossPane.draw(graphics, font, def, x, top, bottom, PAGE_W, pageScroll * LINE);
        if (total > view) {
            // Same arrow rule as creature pages, compared in pixels.
            String more = pageScroll * LINE + view < total ? "▼" : "▲";
            graphics.text(font, more, x + PAGE_W - font.width(more), bottom - LINE + 1, FAINT, false);
        }
    }

    /**
     * bar is -1 for a text line. A bar line has empty text and the fill fraction in bar.
     */
    private record Line(net.minecraft.util.FormattedCharSequence text, int colour, double bar) {
        static Line text(net.minecraft.util.FormattedCharSequence text, int colour) {
            return new Line(text, colour, -1);
        }
    }

    /** The lines of the eater page. */
    private static List<Line> pageLines(Font font) {
        List<Line> out = new ArrayList<>();
        add(out, font, Component.translatable(ClientEaterPage.titleKey()), GOLD);
        for (String id : ClientEaterPage.lines()) {
            add(out, font, ClientEaterPage.text(id).copy().withStyle(ChatFormatting.ITALIC),
                    id.equals("riddle") ? GOLD : 0xFFD8CCB0);
        }
        return out;
    }

    private List<Line> lines(Font font, BestiaryPayload.Entry entry) {
        if (isPage(entry)) return pageLines(font);
        List<Line> out = new ArrayList<>();
        // The part after the first colon keys every translation for this creature's page.
        String path = entry.kind().substring(entry.kind().indexOf(':') + 1);
        String key = "bestiary.ultimateskyblock.page." + path;
        // An unseen creature's page shows only the unseen count and its hint.
        if (!entry.sighted()) {
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.unseen", unseen()), FAINT);
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.hint",
                    Component.translatable(key + ".hint")), DIM);
            return out;
        }
        int rank = ClientBestiary.rank(entry);
        add(out, font, BestiaryData.name(entry.kind()), GOLD);
        add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.bracket",
                ClientBestiary.bracket(entry).displayName(), Ledger.kills(entry.halves())), DIM);
        int next = ClientBestiary.nextHalves(entry);
        // A negative next means there is no further rank, so a "full" line replaces the progress
        // text and bar.
        if (next < 0) add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.full"), GOLD);
        else {
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.next_rank",
                    Ledger.kills(entry.halves()), Ledger.kills(next),
                    Component.translatable("screen.ultimateskyblock.bestiary.gives." + RANK_NAMES[rank + 1])), DIM);
            // The bar line follows the progress text. Its fill fraction comes from toNext.
            out.add(new Line(FormattedCharSequence.EMPTY, BAR, toNext(entry)));
        }
        for (BestiaryPayload.Grudge grudge : ClientBestiary.grudges()) {
            if (grudge.kind().equals(entry.kind()))
                add(out, font, grudge.avengedBy().isEmpty()
                        ? Component.translatable("screen.ultimateskyblock.bestiary.grudge", grudge.name(), grudge.day())
                        : Component.translatable("screen.ultimateskyblock.bestiary.avenged",
                        grudge.name(), grudge.avengedBy(), grudge.avengedDay()),
                        grudge.avengedBy().isEmpty() ? 0xFFE05050 : MARK);
        }
        // Each crew member's rank with this creature.
        List<String> crew = ClientBestiary.crew();
        if (!crew.isEmpty()) {
            List<String> mates = new ArrayList<>();
            // Crew names pair with entry.crew() ranks by index and stop at the shorter list. A
            // rank of 0 shows "-", so crew [A, B] with ranks [3, 0] gives "A" plus the numeral for
            // 3, then "B -".
            for (int i = 0; i < crew.size() && i < entry.crew().size(); i++)
                mates.add(crew.get(i) + " " + (entry.crew().get(i) > 0 ? Ledger.numeral(entry.crew().get(i)) : "-"));
            add(out, font, Component.literal(String.join(" · ", mates)), FAINT);
        }
        // A sighted creature that is not known stops after these notes, before any rank content.
        if (!entry.known()) {
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.sighted"), DIM);
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.credit"), FAINT);
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.hint",
                    Component.translatable(key + ".hint")), FAINT);
            return out;
        }
        // Flavour quotes appear only once reached: the nature quote at rank 1, the lesson at 3 and
        // the secret at 5. The locked lines, by contrast, are always listed and are dimmed until
        // their rank is reached.
        if (rank >= 1) quote(out, font, Component.translatable(key + ".nature"));
        locked(out, font, rank >= 1, Component.translatable("screen.ultimateskyblock.bestiary.read", ClientBestiary.readRange()), 1);
        // An empty tell shows the no_tell line in the rank 2 slot instead of a named tell.
        if (entry.tell().isEmpty()) locked(out, font, rank >= 2, Component.translatable("screen.ultimateskyblock.bestiary.no_tell"), 2);
        else locked(out, font, rank >= 2, Component.translatable("screen.ultimateskyblock.bestiary.tell",
                Component.translatable("bestiary.ultimateskyblock.page.tell." + entry.tell())), 2);
        if (rank >= 3) quote(out, font, Component.translatable(key + ".lesson"));
        locked(out, font, rank >= 3, Component.translatable("screen.ultimateskyblock.bestiary.weak_spot", ClientBestiary.weakSpotPercent()), 3);
        locked(out, font, rank >= 4, Component.translatable("screen.ultimateskyblock.bestiary.guard", ClientBestiary.guardPercent()), 4);
        if (rank >= 5) quote(out, font, Component.translatable(key + ".secret"));
        // The trick works the same way at rank 5, with a name key and a ".how" key built from
        // entry.trick().
        if (entry.trick().isEmpty()) locked(out, font, rank >= 5, Component.translatable("screen.ultimateskyblock.bestiary.no_trick"), 5);
        else {
            String trick = "bestiary.ultimateskyblock.page.trick." + entry.trick();
            locked(out, font, rank >= 5, Component.translatable("screen.ultimateskyblock.bestiary.trick",
                    Component.translatable(trick), Component.translatable(trick + ".how")), 5);
        }
        if (entry.rare())
            add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.rare_short",
                    Math.round(ClientBestiary.rarePerRank())), 0xFF6AE8F0);
        return out;
    }

    /** A rank's line, numbered and dimmed until the rank is reached. */
    private static void locked(List<Line> out, Font font, boolean reached, Component what, int rank) {
        // Each locked line is prefixed with the numeral of the rank that unlocks it.
        Component line = Component.literal(Ledger.numeral(rank) + " ").append(what);
        add(out, font, line, reached ? TEXT : FAINT);
    }

    /** A flavour quote, in italics. */
    private static void quote(List<Line> out, Font font, Component text) {
        add(out, font, Component.translatable("screen.ultimateskyblock.bestiary.marrow", text)
                .withStyle(ChatFormatting.ITALIC), 0xFFD8CCB0);
    }

    private static void add(List<Line> out, Font font, Component text, int colour) {
        // Wraps to PAGE_W - 9 = 129 pixels, and each wrapped piece becomes its own Line.
        for (FormattedCharSequence line : font.split(FormattedText.composite(text), PAGE_W - 9))
            out.add(Line.text(line, colour));
    }

    static double toNext(BestiaryPayload.Entry entry) {
        int next = ClientBestiary.nextHalves(entry);
        // With no further rank the bar is drawn full.
        if (next < 0) return 1;
        int rank = ClientBestiary.rank(entry);
        // from is where the current rank began, in halves: 0 at rank 0, otherwise twice the
        // current rank's threshold. With threshold 5 at rank 1, from is 10. With next 30 and
        // halves 20, the result is (20 - 10) / (30 - 10) = 0.5.
        int from = rank == 0 ? 0 : 2 * ClientBestiary.thresholds(ClientBestiary.bracket(entry))[rank - 1];
        // Clamped so the bar never runs past either end.
        return next <= from ? 1 : Mth.clamp((double) (entry.halves() - from) / (next - from), 0, 1);
    }

    private static ItemStack bossEgg(Bosses.Def def) {
        // A boss without a mob id uses the evoker for "evoker_captain" and the zombie for every
        // other boss.
        String mob = def.mob() != null ? def.mob()
                : def.id().equals("evoker_captain") ? "minecraft:evoker" : "minecraft:zombie";
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(mob)).orElse(null);
        // A book stands in when the mob id names no entity type or the type has no spawn egg.
        Item egg = type == null ? null : SpawnEggItem.byId(type).map(Holder::value).orElse(null);
        return new ItemStack(egg == null ? Items.BOOK : egg);
    }

    private static ItemStack egg(String kind) {
        // Creatures use the same spawn-egg lookup as bosses, with the same book fallback.
        EntityType<?> type = BestiaryData.type(kind);
        Item egg = type == null ? null : SpawnEggItem.byId(type).map(Holder::value).orElse(null);
        return new ItemStack(egg == null ? Items.BOOK : egg);
    }
}
