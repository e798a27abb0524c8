package no.garnera.ultimateskyblock.ui;

import java.util.List;

/**
 * Which info lines are shown, based on vanilla's coordinate and reduced-debug settings.
 * Pure for tests: the caller reads the options and passes the booleans.
 */
public final class InfoLines {

    /** The info lines that can be shown. */
    public enum Line {
        POSITION,
        FACING,
        BIOME,
        DAY
    }

    private InfoLines() {}

    /**
     * The lines to render, in order. Position, facing and biome are shown only when coordinates
     * are shown and reduced debug info is off; the day line is always shown.
     */
    public static List<Line> which(boolean showCoordinates, boolean reducedDebugInfo) {
        // Either condition hides the coordinate lines; for example, coordinates shown with reduced
        // debug on still gives only DAY.
        if (!showCoordinates || reducedDebugInfo) return List.of(Line.DAY);
        return List.of(Line.POSITION, Line.FACING, Line.BIOME, Line.DAY);
    }

    /** Whether progress is close to done: a positive requirement with at most two left. */
    public static boolean almostDone(long have, long required) {
        // Overshoot counts too: have 10 of required 8 gives -2, which is at most 2; a required
        // value of 0 is never almost done.
        return required > 0 && required - have <= 2;
    }
}
