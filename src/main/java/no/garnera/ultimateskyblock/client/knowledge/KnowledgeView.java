package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.client.fishing.JournalView;
import no.garnera.ultimateskyblock.client.skill.BestiaryView;
import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.Sprites;

import org.jspecify.annotations.Nullable;

/**
 * The Knowledge page: a row of section chips over five panes (Creatures · Fish · Items · Lore ·
 * Not Tried), plus per-entry chips for listening to collected echoes and following links to
 * related entries.
 */
public final class KnowledgeView {
    /** The five sections, with stable ids and translated labels. */
    public enum Section {
        CREATURES, FISH, ITEMS, LORE, NOT_TRIED;

        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

        public Component label() { return Component.translatable("screen.ultimateskyblock.knowledge.section." + id()); }
    }

    /** One chip the panel offers — its label, the screen reader's line, what a click does (null = not clickable), its tooltip, and how it is coloured. */
    record Chip(Component label, Component narration, @Nullable Runnable action, List<Component> tip, boolean listen, boolean found) {}

    private static final int CHIPS_Y = 4;
    private static final int CHIP_H = 12;
    private static final int CHIP_GAP = 3;
    /**
     * The content area starts 20 pixels below top, which is the tab row's offset plus its height
     * plus a 4-pixel gap.
     */
    private static final int CONTENT_Y = 4 + CHIP_H + 4; // the page's own frame starts beneath the row

    private static final int PAGE_X = 106;   // x offset of the page column
    private static final int PAGE_W = 138;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFD35A;
    private static final int GREEN = 0xFF80FF20;

    /** Chip start x — sections laid out left to right. */
    private static int chipX(int left, int i) {
        int x = left + 4;
        // Each tab's x is the sum of the widths of the tabs before it, so the widths depend on the
        // translated labels.
        for (int k = 0; k < i; k++) x += chipW(Section.values()[k]) + CHIP_GAP;
        return x;
    }

    /** Chip width hugs its label, with a minimum so a short word is still a usable target. */
    private static int chipW(Section s) {
        // 8 pixels of padding around the label text, with 24 pixels as the minimum width.
        return Math.max(24, Minecraft.getInstance().font.width(s.label()) + 8);
    }

    private Section section = Section.CREATURES;
    private final BestiaryView bestiary = new BestiaryView();
    private final JournalView journal = new JournalView();
    private final ItemsPane items = new ItemsPane();
    private final LorePane lore = new LorePane();
    private final NotTriedPane notTried = new NotTriedPane();

    private List<SkillsScreen.Cell> listCells = List.of();
    private static final int MAX_CHIPS = 8;

    /** The section ids in order. */
    public static List<String> sectionIds() {
        List<String> out = new ArrayList<>();
        for (Section s : Section.values()) out.add(s.id());
        return out;
    }

    /** Which section is open. */
    public Section section() {
        return section;
    }

    /** Open a section. */
    public void show(Section section) { turn(section); }

    /** Changing section returns the Legends pane to its top; opening Not Tried requests its data afresh. */
    private void turn(Section next) {
        // The side effects fire only on a real change, so re-clicking the open tab neither resets
        // Legends nor asks for Not Tried data again.
        if (next != section) {
            no.garnera.ultimateskyblock.client.fishing.JournalLegends.top();
            if (next == Section.NOT_TRIED) no.garnera.ultimateskyblock.client.knowledge.NotTriedPane.request();
        }
        // This assignment runs even when the section is unchanged, which is harmless.
        section = next;
    }

    /** The Bestiary section. */
    public BestiaryView bestiary() { return bestiary; }

    /** The catch-journal section. */
    public JournalView journal() { return journal; }

    private static int contentTop(int top) { return top + CONTENT_Y; }

    private static int contentH(int viewH) { return viewH - CONTENT_Y; }

    // Chips live INSIDE the page frame as a 2-wide grid at the bottom; empty → reserve nothing.
    private static final int ROW_STEP = 12;
    /**
     * The grid's last row sits this many pixels above the bottom of the content area.
     */
    private static final int CHIP_BOTTOM_PAD = 8; // clears the frame's bottom border

    /** Rows the chips take — FISH keeps them on a single row (journal.chipsY). */
    private int chipRows(int count) {
        if (count == 0) return 0;
        // Two chips share each grid row, so rows round up. Example: 5 chips need (5 + 1) / 2 = 3
        // rows, and 11 chips are clamped to 8, giving 4 rows. FISH always answers 1 row, even with
        // more chips, because its chips sit on the journal's own chip row.
        return section == Section.FISH ? 1 : (Math.min(count, MAX_CHIPS) + 1) / 2;
    }

    /** {x, y, w, h} of chip i — FISH places them at the journal's chip row; all the rest in a
     *  two-wide grid at the bottom of the page. */
    private int[] chipRect(int left, int top, int viewH, int count, int i) {
        int rows = chipRows(count);
        if (section == Section.FISH) {
            // Two FISH chips split the page width after an 8-pixel inset on each side. Example:
            // (138 - 16) / 2 - 4 = 57 pixels each, with a 4-pixel gap between them.
            int w = (PAGE_W - 16) / 2 - 4;
            return new int[]{left + PAGE_X + 18 + (i % 2) * (w + 4), contentTop(top) + JournalView.chipsY(contentH(viewH)), w, 11};
        }
        // Two grid columns fill the page width minus one 4-pixel gap. Example: (138 - 4) / 2 = 67
        // pixels each, starting at PAGE_X and PAGE_X + 71.
        int w = (PAGE_W - 4) / 2;
        // The grid is bottom-anchored, so the first row moves up as rows are added. Example: with
        // content height 200 and 3 rows, y0 = contentTop + 200 - 8 - 36 = contentTop + 156, and
        // the rows sit at offsets 156, 168 and 180.
        int y0 = contentTop(top) + contentH(viewH) - CHIP_BOTTOM_PAD - rows * ROW_STEP;
        return new int[]{left + PAGE_X + (i % 2) * (w + 4), y0 + (i / 2) * ROW_STEP, w, 11};
    }

    /** Vertical space the chip row takes from the page, so lists don't run underneath it. */
    private int reserve(int count) {
        // The 2 extra pixels keep the last list line off the top row of chips. Example: 3 rows
        // reserve 3 * 12 + 2 = 38 pixels, and no chips reserve 0.
        return chipRows(count) == 0 ? 0 : chipRows(count) * ROW_STEP + 2;
    }

    /** The open page's selection as a "section/key" reference; null when nothing is selected. */
    @Nullable
    public String ref() {
        return switch (section) {
            // Bestiary refs use the bare name without its namespace, and select() maps it back
            // through kindOfPath.
            case CREATURES -> { var e = bestiary.current(); yield e == null ? null : "bestiary/" + path(e.kind()); }
            // A fish ref exists only while a species page is open. Other journal views give no
            // ref, and so no chips.
            case FISH -> { var e = journal.onSpecies() ? journal.current() : null; yield e == null ? null : "fish/" + e.id(); }
            case ITEMS -> { var id = items.currentItem(); yield id == null ? null : "codex/" + id; }
            case LORE -> { var id = lore.currentId(); yield id == null ? null : "lore/" + id; }
            // Not Tried has no selection, so it never shows chips.
            case NOT_TRIED -> null;
        };
    }

    /** "minecraft:cod" → "cod" — kinds carry their namespace, refs carry the bare name. */
    private static String path(String kind) {
        // A kind with no colon makes indexOf return -1, and the whole string is returned
        // unchanged.
        return kind.substring(kind.indexOf(':') + 1);
    }

    /** Open whatever a ref points at, switching section as needed. Unknown refs are ignored. */
    public void select(String ref) {
        int slash = ref.indexOf('/');
        // A ref with no slash gives slash = -1, so key becomes the whole ref. ref.substring(0, -1)
        // would then throw, so callers must pass "section/key".
        String key = ref.substring(slash + 1);
        switch (ref.substring(0, slash)) {
            case "bestiary" -> {
                var kind = no.garnera.ultimateskyblock.client.skill.BestiaryView.kindOfPath(key);
                if (kind != null) {
                    turn(no.garnera.ultimateskyblock.client.knowledge.KnowledgeView.Section.CREATURES);
                    bestiary.select(kind);
                }
            }
            case "fish" -> { turn(no.garnera.ultimateskyblock.client.knowledge.KnowledgeView.Section.FISH); journal.select(key); }
            case "codex" -> { turn(no.garnera.ultimateskyblock.client.knowledge.KnowledgeView.Section.ITEMS); items.select(key); }
            case "lore" -> { turn(no.garnera.ultimateskyblock.client.knowledge.KnowledgeView.Section.LORE); lore.select(key); }
            default -> { /* unknown section: ignored */ }
        }
    }

    /** Whether the player has collected this echo. */
    private static boolean heard(String echo) {
        return ClientCodex.echoCollected(echo);
    }

    /** What a link chip's target is called — creature names, item hover names, or page titles;
     *  the raw key when the target is unknown. */
    private static Component targetName(no.garnera.ultimateskyblock.ui.KnowledgeLinks.Chip chip) {
        String key = chip.key();
        return switch (chip.section()) {
            case "bestiary" -> { String kind = no.garnera.ultimateskyblock.client.skill.BestiaryView.kindOfPath(key); yield kind == null ? net.minecraft.network.chat.Component.literal(key) : no.garnera.ultimateskyblock.bestiary.BestiaryData.name(kind); }
            case "fish" -> { var e = no.garnera.ultimateskyblock.client.fishing.ClientJournal.entry(key); yield e == null ? net.minecraft.network.chat.Component.literal(key) : new net.minecraft.world.item.ItemStack(e.item()).getHoverName(); }
            case "codex" -> no.garnera.ultimateskyblock.client.knowledge.ItemsPane.itemName(key);
            case "lore" -> no.garnera.ultimateskyblock.client.knowledge.LorePane.name(key);
            default -> net.minecraft.network.chat.Component.literal(key);
        };
    }

    /** The current page's chips — listen buttons for collected echoes and links to related entries.
     *  Shared by drawing, layout and input so the page's lists always make room for them. */
    List<Chip> chips() {
        String ref = ref();
        // With no selection there are no chips, and the panes then reserve no room for them.
        if (ref == null) return List.of(); // nothing selected → no chips
        java.util.List<Chip> out = new java.util.ArrayList<>();
        // ref() always yields "section/key", so the key is everything after the first slash. Keys
        // may themselves contain slashes.
        String key = ref.substring(ref.indexOf('/') + 1);
        if (section == Section.CREATURES) {
            // Creature echo ids are built from the bare name, and that name is put back into the
            // "minecraft" namespace to look up the display name. This means creatures from any
            // other namespace get the wrong name here.
            listen(out, "marrow/" + key, "screen.ultimateskyblock.knowledge.listen",
                    no.garnera.ultimateskyblock.bestiary.BestiaryData.name("minecraft:" + key));
            listen(out, "marrow_secret/" + key, "screen.ultimateskyblock.knowledge.listen_secret",
                    no.garnera.ultimateskyblock.bestiary.BestiaryData.name("minecraft:" + key));
        } else if (section == Section.LORE) {
            // A lore entry may carry an echo to listen to.
            no.garnera.ultimateskyblock.ui.LoreIndex.shared().echo(key).ifPresent(echo ->
                    listen(out, echo, "screen.ultimateskyblock.knowledge.listen",
                            no.garnera.ultimateskyblock.client.knowledge.LorePane.name(key)));
        }
        // Links to other entries; a link whose gate isn't unlocked yet shows only as "?".
        for (var chip : no.garnera.ultimateskyblock.ui.KnowledgeLinks.shared().of(ref)) {
            // An empty link string means the chip has no gate and always counts as found.
            // Otherwise the gate must be among the links the client has recorded.
            boolean found = chip.link().isEmpty() || no.garnera.ultimateskyblock.client.fishing.ClientJournal.links().contains(chip.link());
            if (found) {
                net.minecraft.network.chat.Component name = targetName(chip);
                java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
                tip.add(name.copy().withStyle(net.minecraft.ChatFormatting.GOLD));
                // An unlocked gate is named in the tooltip.
                if (!chip.link().isEmpty()) tip.add(net.minecraft.network.chat.Component.translatable("link.ultimateskyblock." + chip.link()).withStyle(net.minecraft.ChatFormatting.GRAY));
                out.add(new Chip(name,
                        net.minecraft.network.chat.Component.translatable("accessibility.ultimateskyblock.knowledge.link", name),
                        () -> select(chip.to()),
                        tip, false, true));
            } else {
                // A locked link shows that it exists, never what it points at.
                out.add(new Chip(net.minecraft.network.chat.Component.literal("?"),
                        net.minecraft.network.chat.Component.translatable("accessibility.ultimateskyblock.knowledge.link_hidden"), null,
                        List.of(net.minecraft.network.chat.Component.translatable("screen.ultimateskyblock.knowledge.link_hidden").withStyle(net.minecraft.ChatFormatting.GRAY)),
                        false, false));
            }
        }
        // The grid holds at most MAX_CHIPS.
        return out.size() > MAX_CHIPS ? out.subList(0, MAX_CHIPS) : out;
    }

    /** Add a listen chip when the echo has been collected. */
    private void listen(java.util.List<Chip> out, String echo, String labelKey,
                        net.minecraft.network.chat.Component name) {
        if (!heard(echo)) return;
        out.add(new Chip(net.minecraft.network.chat.Component.translatable(labelKey),
                net.minecraft.network.chat.Component.translatable("accessibility.ultimateskyblock.knowledge.listen", name),
                () -> net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                        .send(new no.garnera.ultimateskyblock.network.EchoPlayPayload(echo)),
                java.util.List.of(net.minecraft.network.chat.Component.translatable("screen.ultimateskyblock.knowledge.listen.tip")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), true, true));
    }

    public void extract(GuiGraphicsExtractor graphics, Font font, int left, int top, int viewH,
                        int mouseX, int mouseY, SkillsScreen.@Nullable Cell focused) {
        for (Section s : Section.values()) {
            int x = chipX(left, s.ordinal());
            boolean on = s == section;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, on ? Sprites.CHIP_PICKED : Sprites.CHIP, x, top + CHIPS_Y, chipW(s), CHIP_H);
            graphics.centeredText(font, no.garnera.ultimateskyblock.client.ui.TextFit.line(font, s.label(), chipW(s) - 4), x + chipW(s) / 2, top + CHIPS_Y + 2,
                    on ? GOLD : inside(mouseX, mouseY, x, top + CHIPS_Y, chipW(s), CHIP_H) ? TEXT : DIM);
        }
        // The lists reserve room for the chip grid below them.
        List<Chip> chips = chips();
        // chips() must be computed before the pane draws, because the reserve (or, for FISH,
        // whether any chips exist) shapes the pane's own layout. boxes, clicked and cells repeat
        // this same order so that all four stay in agreement.
        int reserve = reserve(chips.size());
        var ctop = contentTop(top);
        var cH = contentH(viewH);
        List<net.minecraft.network.chat.Component> tip = switch (section) {
            // The bestiary takes the reserve through a setter rather than a parameter, so every
            // path that lays it out must set the reserve first.
            case CREATURES -> { bestiary.reserve(reserve); yield bestiary.extract(graphics, font, left, ctop, cH, mouseX, mouseY); }
            // The journal draws its own tooltips, so it gives none back here and a hovered chip is
            // the only source of a tooltip.
            case FISH -> { journal.extract(graphics, font, left, ctop, cH, !chips.isEmpty(), mouseX, mouseY); yield null; }
            case ITEMS -> items.extract(graphics, font, left, ctop, cH, reserve, mouseX, mouseY);
            case LORE -> lore.extract(graphics, font, left, ctop, cH, reserve, mouseX, mouseY);
            case NOT_TRIED -> notTried.extract(graphics, font, left, ctop, cH, reserve, mouseX, mouseY);
        };
        for (int i = 0; i < chips.size(); i++) {
            int[] r = chipRect(left, top, viewH, chips.size(), i);
            Chip chip = chips.get(i);
            boolean hovered = inside(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, chip.found() ? Sprites.CHIP : Sprites.CHIP_LOCKED, r[0], r[1], r[2], r[3]);
            if (hovered && chip.action() != null) graphics.fill(r[0] + 1, r[1] + 1, r[0] + r[2] - 1, r[1] + r[3] - 1, 0x40FFFFFF); // a button, lit
            graphics.centeredText(font, no.garnera.ultimateskyblock.client.ui.TextFit.plain(font, chip.label().getString(), r[2] - 6),
                    r[0] + r[2] / 2, r[1] + 2, chip.listen() ? GREEN : chip.found() ? TEXT : DIM);
            // A hovered chip's tooltip replaces the pane's tooltip. The last chip hit wins, though
            // chip rectangles do not overlap.
            if (hovered) tip = chip.tip();
        }
        if (tip != null) {
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        } else if (focused != null && focused.tip() != null) {
            graphics.setComponentTooltipForNextFrame(font, focused.tip().get(), focused.x() + focused.w() / 2, focused.y() + focused.h());
        }
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Edges are half-open, so a point on the right or bottom edge falls outside. This keeps
        // chips that sit side by side from both claiming the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Text boxes: the section chips, the active page's own boxes, then the page's chips. */
    public java.util.List<net.minecraft.client.gui.navigation.ScreenRectangle> boxes(Font font, int left, int top, int viewH) {
        java.util.List<net.minecraft.client.gui.navigation.ScreenRectangle> out = new java.util.ArrayList<>();
        for (Section s : Section.values()) out.add(no.garnera.ultimateskyblock.client.ui.TextBoxes.box(chipX(left, s.ordinal()), top + CHIPS_Y, chipW(s), CHIP_H));
        List<Chip> chips = chips();
        int reserve = reserve(chips.size());
        var ctop = contentTop(top);
        var cH = contentH(viewH);
        switch (section) {
            case CREATURES -> { bestiary.reserve(reserve); out.addAll(bestiary.boxes(left, ctop, cH)); }
            case FISH -> out.addAll(journal.boxes(left, ctop, cH, !chips.isEmpty()));
            case ITEMS -> out.addAll(items.boxes(left, ctop, cH, reserve));
            case LORE -> out.addAll(lore.boxes(left, ctop, cH, reserve));
            case NOT_TRIED -> out.addAll(notTried.boxes(left, ctop, cH, reserve));
        }
        for (int i = 0; i < chips.size(); i++) { int[] r = chipRect(left, top, viewH, chips.size(), i); out.add(no.garnera.ultimateskyblock.client.ui.TextBoxes.box(r[0], r[1], r[2], r[3])); }
        return out;
    }

    /** True when the click did something: a section tab, an active chip, or the page's own handling.
     *  A click on an inactive chip is not handled. */
    public boolean clicked(Font font, int left, int top, int viewH, double mouseX, double mouseY) {
        for (Section s : Section.values())
            if (inside(mouseX, mouseY, chipX(left, s.ordinal()), top + CHIPS_Y, chipW(s), CHIP_H)) { turn(s); return true; }
        List<Chip> chips = chips();
        for (int i = 0; i < chips.size(); i++) {
            int[] r = chipRect(left, top, viewH, chips.size(), i);
            if (inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                Chip chip = chips.get(i);
                if (chip.action() != null) chip.action().run();
                // A locked chip still swallows a click on its own area and stops it reaching the
                // pane, but it reports the click as not handled.
                return chip.action() != null;
            }
        }
        var ctop = contentTop(top);
        var cH = contentH(viewH);
        return switch (section) {
            // The reserve must be set again here, because a click may arrive without a draw since
            // the last chip change.
            case CREATURES -> { bestiary.reserve(reserve(chips.size())); yield bestiary.clicked(left, ctop, cH, mouseX, mouseY); }
            case FISH -> journal.clicked(font, left, ctop, mouseX, mouseY);
            case ITEMS -> items.clicked(left, ctop, cH, mouseX, mouseY);
            case LORE -> lore.clicked(left, ctop, cH, mouseX, mouseY);
            case NOT_TRIED -> notTried.clicked(left, ctop, cH, mouseX, mouseY);
        };
    }

    public boolean scrolled(int left, double mouseX, double scrollY, int viewH) {
        return switch (section) {
            case CREATURES -> bestiary.scrolled(left, mouseX, scrollY);
            case FISH -> journal.scrolled(scrollY, contentH(viewH));
            case ITEMS -> items.scrolled(left, mouseX, scrollY);
            case LORE -> lore.scrolled(left, mouseX, scrollY);
            case NOT_TRIED -> notTried.scrolled(left, mouseX, scrollY);
        };
    }

    /** The five section tabs as focusable cells, each narrated with whether it is the open one. */
    private java.util.List<SkillsScreen.Cell> sectionCells(int left, int top) {
        java.util.List<SkillsScreen.Cell> out = new java.util.ArrayList<>();
        for (Section s : Section.values()) {
            net.minecraft.network.chat.Component state = net.minecraft.network.chat.Component.translatable(
                    s == section ? "accessibility.ultimateskyblock.state.tab_open" : "accessibility.ultimateskyblock.state.tab_enter");
            out.add(new SkillsScreen.Cell(net.minecraft.network.chat.Component.translatable("accessibility.ultimateskyblock.knowledge.section", s.label(), state), chipX(left, s.ordinal()),
                    top + CHIPS_Y, chipW(s), CHIP_H, () -> { turn(s); }, null));
        }
        return out;
    }

    /** Focus rows in order: the tab row, the page's own rows and list entries, then the chips two
     *  per row. */
    public java.util.List<java.util.List<SkillsScreen.Cell>> cells(Font font, int left, int top, int viewH) {
        java.util.List<java.util.List<SkillsScreen.Cell>> rows = new java.util.ArrayList<>();
        rows.add(sectionCells(left, top));
        var ctop = contentTop(top);
        var cH = contentH(viewH);
        java.util.List<Chip> chips = chips();
        // listCells is reset on every call so that scrollEdge only ever compares against the cells
        // of the current section.
        listCells = java.util.List.of();
        switch (section) {
            case CREATURES -> { bestiary.reserve(reserve(chips.size())); listCells = bestiary.cells(left, ctop, cH); }
            // The "- CONTENT_Y + CONTENT_Y" terms cancel out, so the bottom limit passed is top +
            // viewH - 2.
            case FISH -> { journal.cells(font, left, ctop, top + viewH - CONTENT_Y + CONTENT_Y - 2).forEach(rows::add);
                if (journal.onLegends()) listCells = no.garnera.ultimateskyblock.client.fishing.JournalLegends.cells(left, ctop, top + viewH - CONTENT_Y + CONTENT_Y - 2); }
            case ITEMS -> { rows.add(items.headerCells(left, ctop)); listCells = items.cells(left, ctop, cH); }
            case LORE -> listCells = lore.cells(left, ctop, cH);
            case NOT_TRIED -> listCells = notTried.cells(left, ctop, cH);
        }
        listCells.forEach(c -> rows.add(java.util.List.of(c))); // each list entry is a row of its own
        // The odds cell is added after the list entries, so it is not part of listCells and never
        // triggers scrollEdge.
        if (section == Section.CREATURES) { var odds = bestiary.oddsCell(left, ctop, cH); if (odds != null) rows.add(java.util.List.of(odds)); }
        // Chip rows mirror the visual grid, two per row. An odd count leaves a single chip in the
        // last row.
        for (int i = 0; i < chips.size(); i += 2) {
            java.util.List<SkillsScreen.Cell> row = new java.util.ArrayList<>();
            for (int k = i; k < Math.min(i + 2, chips.size()); k++) {
                Chip chip = chips.get(k);
                int[] r = chipRect(left, top, viewH, chips.size(), k);
                row.add(new SkillsScreen.Cell(chip.narration(), r[0], r[1], r[2], r[3], chip.action(), () -> chip.tip()));
            }
            rows.add(row);
        }
        return rows;
    }

    /** When focus sits on the first or last list cell, lets the active page scroll its list in the
     *  given direction; false for any other cell. */
    public boolean scrollEdge(SkillsScreen.@Nullable Cell cell, int direction, int viewH) {
        if (cell == null || listCells.isEmpty()) return false;
        // Cells are matched by identity, so this works only for cells that came from the latest
        // cells() call.
        boolean first = cell == listCells.getFirst();
        boolean last = cell == listCells.getLast();
        if (!first && !last) return false;
        var cH = contentH(viewH);
        return switch (section) {
            case CREATURES -> bestiary.scrollEdge(direction, cH, first, last);
            case FISH -> journal.scrollEdge(direction, first, last, cH);
            case ITEMS -> items.list().scrollEdge(direction, cH, first, last);
            case LORE -> lore.list().scrollEdge(direction, cH, first, last);
            case NOT_TRIED -> notTried.list().scrollEdge(direction, cH, first, last);
        };
    }

}
