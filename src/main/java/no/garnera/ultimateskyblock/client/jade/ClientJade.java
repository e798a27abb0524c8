package no.garnera.ultimateskyblock.client.jade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.hud.LookAtHud;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.LookAtPayload;
import no.garnera.ultimateskyblock.ui.LookLine;

/**
 * The client state behind {@link VoidhomeJadePlugin}'s Jade row: which look-at lines Jade may print
 * for a block, and whether Jade has printed them recently.
 */
public final class ClientJade {

    /** Far enough in the past that nothing counts as showing. */
    private static final long NEVER = Long.MIN_VALUE >> 1;
    /** How many ticks the row still counts as showing after it was last printed or stamped. */
    public static final int HOLD_TICKS = 3;

    /**
     * Starts at NEVER, so nothing counts as showing until Jade prints a row or stamp is called.
     */
    private static long shownAt = NEVER;

    /** The width, in pixels, each Jade row is wrapped to. */
    public static final int ROW_W = 220;

    private ClientJade() {}

    /**
     * What {@link VoidhomeJadePlugin} may print for {@code pos}: the lines of the answer in hand if
     * they describe that block, or nothing when they describe another block or the bridge option is off.
     */
    public static List<LookLine> linesFor(BlockPos pos) {
        if (!ClientConfig.get().jadeBridge) return List.of();
        return linesFor(LookAtHud.answer(), pos);
    }

    /** The pure check behind {@link #linesFor(BlockPos)}. */
    static List<LookLine> linesFor(LookAtPayload answer, BlockPos pos) {
        // Empty lines never match, even for the right block, so Jade prints nothing rather than an
        // empty row.
        return !answer.lines().isEmpty() && answer.pos().equals(pos) ? answer.lines() : List.of();
    }

    /**
     * The components to put on Jade's tooltip. Each line's text and state are joined into one row,
     * and every row is wrapped to {@link #ROW_W}.
     */
    public static List<Component> rows(List<LookLine> lines) {
        List<Component> rows = new ArrayList<>(lines.size());
        for (LookLine line : lines) {
            // A line with empty state text is used as it is, so no trailing gap is added.
            // Otherwise the state follows the text after two spaces, on a copy so the line's own
            // text is left unchanged.
            Component row = line.state().getString().isEmpty()
                    ? line.text()
                    : line.text().copy().append("  ").append(line.state());
            // One line can wrap into several rows, so the result may be longer than the input
            // list.
            rows.addAll(TextFit.wrap(
                    Minecraft.getInstance().font, row, ROW_W));
        }
        return rows;
    }

    /** Records that Jade printed rows for this block. */
    public static void shown(BlockPos pos) {
        // The position is not stored; only the time of printing matters.
        shownAt = now();
    }

    /**
     * Whether the Jade row was shown within the last {@link #HOLD_TICKS} ticks and the bridge option
     * is still on.
     */
    public static boolean showing() {
        return showing(now(), shownAt, ClientConfig.get().jadeBridge);
    }

    /** The pure guard behind {@link #showing}. */
    static boolean showing(long now, long stamp, boolean option) {
        // The now >= stamp check keeps a stamp from a later game time out, e.g. after the level
        // changes and time restarts near zero. With HOLD_TICKS 3, a stamp at tick 100 counts as
        // showing for ticks 100 through 103.
        return option && now >= stamp && now - stamp <= HOLD_TICKS;
    }

    public static void reset() {
        shownAt = NEVER;
    }

    /** Marks the row as shown now, without Jade having printed it. */
    public static void stamp() {
        shownAt = now();
    }

    private static long now() {
        var minecraft = Minecraft.getInstance();
        // With no level loaded, time reads as 0, so a stamp taken then and a check made then
        // agree.
        return minecraft.level == null ? 0 : minecraft.level.getGameTime();
    }
}
