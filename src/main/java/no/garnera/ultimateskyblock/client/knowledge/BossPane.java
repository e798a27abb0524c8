package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.BossOddsPayload;
import no.garnera.ultimateskyblock.ui.BossOdds;

import org.jspecify.annotations.Nullable;

/**
 * The client's knowledge of the bosses, and the pane that shows each boss's drops and their odds.
 *
 * <p>Parsing and formatting are shared with the server through {@link BossOdds}; this class only
 * lays the result out and draws it.
 */
public final class BossPane {

    /**
     * A drop row's height: the 16-pixel item plus a gap.
     */
    private static final int ROW_H = 17;
    /** The item icon's column, including its gap. */
    private static final int ICON_W = 19;
    /**
     * The height of one text line; a drop row's second line is drawn LINE - 1 below its first.
     */
    private static final int LINE = 9;
    /** Room kept free at the right of wrapped text. */
    private static final int ARROW_W = 9;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFD35A;
    private static final int GREEN = 0xFF80FF20;

    /**
     * Replaced with a new map rather than changed in place, so lookups never see a half-filled
     * map.
     */
    private static Map<String, BossOdds.Entry> received = new HashMap<>();
    private static int version;
    private static final Map<String, Built> CACHE = new HashMap<>();

    private BossPane() {}

    /** One laid-out piece of the pane: either a drop row or wrapped text lines. */
    private record Part(BossOdds.@Nullable RowView row, List<FormattedCharSequence> text, int colour, int height) {
        static Part row(BossOdds.RowView row) {
            return new Part(row, List.of(), TEXT, ROW_H);
        }
        static Part text(List<FormattedCharSequence> lines, int colour) {
            // The height comes from the wrapped line count, e.g. 3 lines give 27 pixels.
            return new Part(null, lines, colour, lines.size() * LINE);
        }
    }

    /**
     * A cache entry. The parts are valid only for the same entry, width and game minute.
     */
    private record Built(BossOdds.Entry entry, int width, long minute, List<Part> parts) {}

    /** Listens for the server's odds and forgets them on disconnect. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BossOddsPayload.TYPE,
                (payload, context) -> accept(payload));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public static void accept(BossOddsPayload payload) {
        Map<String, BossOdds.Entry> next = new HashMap<>();
        payload.entries().forEach(entry -> next.put(entry.bossId(), entry));
        // The new map is filled first and then swapped in. CACHE is cleared and version is bumped
        // so a stale layout is never reused.
        received = next;
        CACHE.clear();
        // Callers compare version to notice new odds.
        version++;
    }

    static void reset() {
        received = new HashMap<>();
        CACHE.clear();
        version++;
    }

    public static int version() {
        return version;
    }

    /** The server's entry for the boss, or an unbuilt one when none has arrived. */
    public static BossOdds.Entry entry(String bossId) {
        BossOdds.Entry entry = received.get(bossId);
        // Never null, so callers can always read state and rows.
        return entry == null ? BossOdds.unbuilt(bossId) : entry;
    }

    /**
     * The pane's parts, cached per boss by entry, width and game minute. The minute is part of the
     * key because the foot lines depend on the game time.
     */
    private static List<Part> items(Font font, Bosses.Def def, BossOdds.Entry entry, int width) {
        // 1200 ticks is one game minute, so the cache is rebuilt at most once a minute for the
        // same entry and width.
        long minute = (Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime()) / 1200;
        Built kept = CACHE.get(def.id());
        // The entry is compared by equals, so a payload with identical data still misses here only
        // because accept already cleared CACHE.
        if (kept != null && kept.entry().equals(entry) && kept.width() == width && kept.minute() == minute) {
            return kept.parts();
        }
        List<Part> built = build(font, def, entry, width);
        CACHE.put(def.id(), new Built(entry, width, minute, built));
        return built;
    }

    private static List<Part> build(Font font, Bosses.Def def, BossOdds.Entry entry, int width) {
        List<Part> out = new ArrayList<>();
        boolean unseen = entry.state() == BossOdds.State.UNSEEN;
        // An unseen boss's name is hidden behind the "unknown" title.
        out.add(Part.text(split(font, unseen
                ? Component.translatable("knowledge.ultimateskyblock.boss.unknown")
                : Component.literal(def.name()), width - ARROW_W), GOLD));
        List<Component> head = BossOdds.head(def, entry.state());
        if (unseen) {
            // A boss never met shows only its title and head lines.
            head.forEach(line -> out.add(Part.text(split(font, line, width - ARROW_W), DIM)));
            return out;
        }
        entry.rows().forEach(row -> out.add(Part.row(row)));
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        BossOdds.foot(entry, now, def.tier()).forEach(line -> out.add(Part.text(split(font, line, width - ARROW_W), DIM)));
        // The head lines come last for a known boss, after the rows and foot lines, but right
        // after the title for an unseen one.
        head.forEach(line -> out.add(Part.text(split(font, line, width - ARROW_W), DIM)));
        return out;
    }

    private static List<FormattedCharSequence> split(Font font, Component text, int width) {
        return font.split(FormattedText.composite(text), width);
    }

    /** The whole pane's height in pixels for the given line width. */
    public static int height(Font font, Bosses.Def def, int width) {
        int total = 0;
        for (Part part : items(font, def, entry(def.id()), width)) total += part.height();
        return total;
    }

    /** Draws the parts that fit wholly between {@code top} and {@code bottom}, shifted up by {@code scrollPx}. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Bosses.Def def, int x, int top, int bottom,
                            int width, int scrollPx) {
        BossOdds.Entry entry = entry(def.id());
        int y = top - scrollPx;
        for (Part part : items(font, def, entry, width)) {
            // A part is drawn only when it fits wholly. The + 1 lets a part end one pixel past
            // bottom, so nothing is half drawn at the edges.
            if (y >= top && y + part.height() <= bottom + 1) {
                if (part.row() != null) {
                    drawRow(graphics, font, def, entry, part.row(), x, y, width);
                } else {
                    int ly = y;
                    for (FormattedCharSequence line : part.text()) {
                        graphics.text(font, line, x, ly, part.colour(), false);
                        ly += LINE;
                    }
                }
            }
            // y advances even for parts that are skipped, so later parts keep their place.
            y += part.height();
        }
    }

    private static void drawRow(GuiGraphicsExtractor graphics, Font font, Bosses.Def def, BossOdds.Entry entry,
                                BossOdds.RowView row, int x, int y, int width) {
        graphics.item(new ItemStack(BossOdds.icon(def.id(), row, entry.spareMaterial())), x, y);
        // The name and odds get the text width less the icon column, plus 3 pixels.
        int room = width - ICON_W + 3;
        boolean paid = BossOdds.paid(def.id(), row);
        graphics.text(font, TextFit.line(font, BossOdds.name(def.id(), row, entry.spareMaterial()), room), x + ICON_W, y,
                paid ? TEXT : DIM, false);
        Component right = BossOdds.rightShown(def.id(), row, entry, false);
        // Green marks odds that are paid, known and rising; everything else is dim.
        boolean own = paid && entry.state() == BossOdds.State.KNOWN && BossOdds.rising(row.rarity());
        graphics.text(font, TextFit.line(font, right, room), x + ICON_W, y + LINE - 1,
                own ? GREEN : DIM, false);
    }

    /** The boss's odds as one line for narration, or null when the boss is unseen or has no rows. */
    public static @Nullable Component odds(Bosses.Def def) {
        BossOdds.Entry entry = entry(def.id());
        if (entry.state() == BossOdds.State.UNSEEN || entry.rows().isEmpty()) return null;
        MutableComponent rows = Component.empty();
        for (BossOdds.RowView row : entry.rows()) {
            // Rows are separated by "; ", and there is none before the first.
            if (!rows.getSiblings().isEmpty()) rows.append(Component.literal("; "));
            rows.append(Component.translatable(
                    "accessibility.ultimateskyblock.knowledge.boss_odds_row",
                    BossOdds.name(def.id(), row, entry.spareMaterial()),
                    BossOdds.rightShown(def.id(), row, entry, false)));
        }
        return Component.translatable(
                "accessibility.ultimateskyblock.knowledge.boss_odds", def.name(), rows);
    }

    /** The pane as plain lines, with rows flattened to name | odds. */
    public static List<String> text(Font font, Bosses.Def def, int width) {
        BossOdds.Entry entry = entry(def.id());
        List<String> out = new ArrayList<>();
        for (Part part : items(font, def, entry, width)) {
            if (part.row() != null) {
                out.add(BossOdds.name(def.id(), part.row(), entry.spareMaterial()).getString()
                        + " | " + BossOdds.rightShown(def.id(), part.row(), entry, false).getString());
            } else {
                for (FormattedCharSequence line : part.text()) {
                    StringBuilder sb = new StringBuilder();
                    // Code points are copied and formatting is dropped, leaving the plain text of
                    // each wrapped line.
                    line.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
                    out.add(sb.toString());
                }
            }
        }
        return out;
    }
}
