/*
 * Draws the journal's Legends tab as a scrolling column of cards, one per entry from
 * ClientLegends, with gold cards for landed legends and riddle cards for the rest. A single static
 * scroll index, the position of the first visible entry, is shared by the wheel handler, the
 * arrow-key handler, the drawing pass and the accessibility pass. settle clamps it against the
 * current list size and panel height, and extract calls settle every frame before drawing.
 * Tooltips are gathered while the cards are drawn and are only handed to the graphics object after
 * the loop.
 */
package no.garnera.ultimateskyblock.client.fishing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.LegendsPayload;

/** The journal's Legends tab. Landed entries show who, since when, and who saw it;
 *  unlanded entries show only the riddle that names them. */
public final class JournalLegends {

    /**
     * Panel-relative origin of the first card; text starts TEXT_X pixels right of the icon, and
     * TEXT_W leaves 204 pixels for it.
     */
    private static final int X = 10;
    private static final int Y = 22;
    // Vertical pitch of one card, including the gap to the next.
    private static final int CARD = 31;
    private static final int TEXT_X = 24;
    private static final int WIDTH = 232;
    private static final int TEXT_W = WIDTH - 28;

    /**
     * Colours are ARGB with full alpha.
     */
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFD35A;
    private static final int RIDDLE = 0xFF80D8E0;

    /**
     * Index of the first rendered entry; it is static, so it is shared by every caller and
     * survives until top or a clamp changes it.
     */
    private static int scroll;

    private JournalLegends() {
    }

    /** Rows that fit in the panel. */
    private static int fit(int panelH) {
        // A card draws 28 pixels plus a 3-pixel gap, and the last card needs no gap, hence the +3;
        // e.g. panelH 200 gives (200 - 22 + 3) / 31 = 5 rows, and never fewer than 1.
        return Math.max(1, (panelH - Y + 3) / CARD);
    }

    /** Keyboard "top". */
    public static void top() {
        scroll = 0;
    }

    /** Wheel scroll; returns whether the list is long enough to scroll. */
    public static boolean scrolled(double scrollY, int panelH) {
        // When every entry fits, the wheel is left for others and scroll is not touched.
        if (ClientLegends.entries().size() <= fit(panelH)) {
            return false;
        }
        // signum turns any wheel delta into one row; a positive scrollY (wheel up) lowers the
        // index.
        scroll -= (int) Math.signum(scrollY);
        settle(panelH);
        return true;
    }

    /** Arrow keys move the list a row at a time, but only once focus is on the first or last
     *  rendered row; returns whether the list moved. */
    public static boolean scrollEdge(int direction, boolean onFirstRow, boolean onLastRow, int panelH) {
        int before = scroll;
        // && binds tighter than ||, so each direction pairs only with its own edge row.
        if (direction > 0 && onLastRow || direction < 0 && onFirstRow) {
            scroll += direction;
            settle(panelH);
        }
        // Reports false when settle undid the step, as at either end of the list.
        return scroll != before;
    }

    private static void settle(int panelH) {
        // Valid range is 0 to size - fit; e.g. 8 entries and 5 rows allow 0 to 3, and max(0, ...)
        // keeps the upper bound at 0 when fewer entries than rows exist.
        scroll = Mth.clamp(scroll, 0, Math.max(0, ClientLegends.entries().size() - fit(panelH)));
    }

    public static boolean shown() {
        return !ClientLegends.entries().isEmpty();
    }

    public static void extract(GuiGraphicsExtractor graphics, Font font, int panelX, int panelY,
            int panelH, int mouseX, int mouseY) {
        List<LegendsPayload.Entry> entries = ClientLegends.entries();
        // Counts landed entries for the title's "named of total" figures.
        int named = (int) entries.stream().filter(LegendsPayload.Entry::landed).count();
        graphics.text(font,
                TextFit.line(font, Component.translatable("screen.ultimateskyblock.journal.legends.title",
                        named, entries.size()), JournalView.titleWidth(font, panelX, X)),
                panelX + X, panelY + 8, TEXT, true);

        // Scroll bar, shown only when not every card fits.
        settle(panelH);
        int show = fit(panelH);
        if (entries.size() > show) {
            // E.g. 5 rows of 8 entries: track 150, thumb 150*5/8 = 93, and at scroll 3 the thumb
            // sits at (150-93)*3/3 = 57, flush with the bottom.
            int trackH = show * CARD - 5;
            int thumb = Math.max(8, trackH * show / entries.size());
            int at = (trackH - thumb) * scroll / Math.max(1, entries.size() - show);
            // A one-pixel-wide track and thumb just right of the cards.
            graphics.fill(panelX + X - 2 + WIDTH + 2, panelY + Y - 2, panelX + X - 2 + WIDTH + 3,
                    panelY + Y - 2 + trackH, 0xFF1E1E1E);
            graphics.fill(panelX + X - 2 + WIDTH + 2, panelY + Y - 2 + at,
                    panelX + X - 2 + WIDTH + 3, panelY + Y - 2 + at + thumb, 0xFFA8A8A8);
        }

        // Cards do not overlap, so at most one of these two tooltip lists is filled per frame.
        List<Component> tooltip = null;
        List<FormattedCharSequence> wrapped = null;
        int y = panelY + Y;
        ClientLevel level = Minecraft.getInstance().level;
        // Game time drives the pulse; without a level it stays at 0.
        long time = level == null ? 0L : level.getGameTime();
        for (LegendsPayload.Entry entry : entries.subList(scroll, Math.min(entries.size(), scroll + show))) {
            int x = panelX + X;
            boolean hovered = JournalView.inside(mouseX, mouseY, x - 2, y - 2, WIDTH, CARD - 3);
            // Landed beats stirring, which beats hover, so only plain cards show the hover tint.
            int fill = entry.landed() ? 0x40FFD35A
                    : entry.stirs() ? 0x40FFC83A : hovered ? 0x30FFFFFF : 0x28000000;
            graphics.fill(x - 2, y - 2, x - 2 + WIDTH, y + CARD - 5, fill);
            // A legend that stirs but has not landed gets a pulsing outline, held steady
            // when motion is reduced.
            if (entry.stirs() && !entry.landed()) {
                int alpha = ClientConfig.get().reduceMotion
                        ? 255 : 0x80 + (int) (0x7F * Mth.sin(time * 0.25F));
                graphics.outline(x - 2, y - 2, WIDTH, CARD - 3, (alpha << 24) | 0x00FFC83A);
            }

            if (entry.landed()) {
                // Landed cards show their keepsake item; others get a dark 16x16 box with a
                // question mark.
                graphics.item(new ItemStack(entry.keepsake()), x, y + 4);
            } else {
                graphics.fill(x, y + 4, x + 16, y + 20, 0xFF20202C);
                graphics.centeredText(font, "?", x + 8, y + 8, DIM);
            }

            int tx = x + TEXT_X;
            if (entry.landed()) {
                Component name = name(entry);
                graphics.text(font, TextFit.line(font, name, TEXT_W), tx, y, GOLD, true);
                graphics.text(font, TextFit.line(font, Component.translatable(
                        "screen.ultimateskyblock.journal.legends.landed", entry.holder(), entry.day()),
                        TEXT_W), tx, y + 10, TEXT, false);
                Component lore = entry.witnesses().isEmpty()
                        ? Component.translatable("screen.ultimateskyblock.journal.legends.alone")
                        : Component.translatable("screen.ultimateskyblock.journal.legends.witnesses",
                                String.join(", ", entry.witnesses()));
                graphics.text(font, TextFit.line(font, lore, TEXT_W), tx, y + 19, DIM, false);
                if (hovered) {
                    wrapped = new ArrayList<>();
                    // The hover tooltip stacks name, landed line, riddle, story and witnesses,
                    // each wrapped at 220 pixels.
                    wrapped.add(name.copy().withStyle(ChatFormatting.GOLD).getVisualOrderText());
                    wrapped.addAll(font.split(Component.translatable(
                            "screen.ultimateskyblock.journal.legends.landed", entry.holder(), entry.day()), 220));
                    wrapped.addAll(font.split(riddle(entry), 220));
                    wrapped.addAll(font.split(Component.translatable(
                            "legend.ultimateskyblock." + entry.id() + ".story").withStyle(ChatFormatting.WHITE), 220));
                    wrapped.addAll(font.split(lore.copy().withStyle(ChatFormatting.GRAY), 220));
                }
            } else {
                Component title = Component.translatable("screen.ultimateskyblock.journal.legends.unknown");
                int textW = TEXT_W;
                if (entry.stirs()) {
                    Component stirs = Component.translatable("screen.ultimateskyblock.journal.legends.stirs");
                    graphics.text(font, stirs, x - 2 + WIDTH - 4 - font.width(stirs), y, GOLD, true);
                    // Narrows the title so it ends 6 pixels before the right-aligned stirs label,
                    // which sits 4 pixels inside the card edge.
                    textW = x - 2 + WIDTH - 4 - font.width(stirs) - 6 - tx;
                }
                // The riddle is held to two rows; when it is cut, hovering shows it whole.
                graphics.text(font, TextFit.line(font, title, textW), tx, y, DIM, true);
                int ry = y + 10;
                for (FormattedCharSequence line : TextFit.lines(font, riddle(entry), TEXT_W, 2)) {
                    graphics.text(font, line, tx, ry, RIDDLE, false);
                    // Riddle lines are 9 pixels apart, so two rows fit under the title.
                    ry += 9;
                }
                if (hovered && TextFit.cut(font, riddle(entry), TEXT_W, 2)) {
                    tooltip = List.of(riddle(entry));
                }
            }
            y += CARD;
        }
        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
        if (wrapped != null) {
            graphics.setTooltipForNextFrame(wrapped, mouseX, mouseY);
        }
    }

    private static Component name(LegendsPayload.Entry entry) {
        // Both keys derive from the entry id; the riddle key appends ".riddle" and is italicised.
        return Component.translatable("legend.ultimateskyblock." + entry.id());
    }

    private static Component riddle(LegendsPayload.Entry entry) {
        return Component.translatable("legend.ultimateskyblock." + entry.id() + ".riddle")
                .withStyle(ChatFormatting.ITALIC);
    }

    /** One accessible region per rendered card, announcing what the card shows (landed
     *  or still riddled) plus its position in the list. */
    public static List<SkillsScreen.Cell> cells(int panelX, int panelY, int columnLimit) {
        List<SkillsScreen.Cell> cells = new ArrayList<>();
        List<LegendsPayload.Entry> entries = ClientLegends.entries();
        int y = panelY + Y;
        for (int i = scroll; i < entries.size(); i++) {
            LegendsPayload.Entry entry = entries.get(i);
            // Stops at the first card whose bottom passes columnLimit rather than using fit, so
            // this count can differ from the drawn rows.
            if (y - 2 + CARD - 3 > columnLimit) {
                break;
            }
            Component story = entry.landed()
                    ? Component.translatable("accessibility.ultimateskyblock.knowledge.legend_landed",
                            name(entry), entry.holder(), entry.day())
                    : Component.translatable("accessibility.ultimateskyblock.knowledge.legend_unknown",
                            riddle(entry));
            // Position is one-based, i + 1 out of the full list size, not just the visible cards.
            cells.add(new SkillsScreen.Cell(Component.translatable(
                    "accessibility.ultimateskyblock.knowledge.card", story,
                    i + 1, entries.size()), panelX + X - 2, y - 2, WIDTH, CARD - 3, null, null));
            y += CARD;
        }
        return cells;
    }

    public static boolean clicked(Font font, int panelX, int panelY, double mouseX, double mouseY) {
        // Always false: clicks on this tab are never consumed.
        return false;
    }

}
