package no.garnera.ultimateskyblock.fishing;

/// Bite wait scaling by angling level.
public final class BiteWait {
    /// Angling levels counted toward the bite factor.
    public static final int MAX_LEVELS = 10;

    private BiteWait() {}

    /// Bite wait factor: `percentPerLevel` percent off per angling level, up to
    /// MAX_LEVELS levels, halved again on a streak.
    public static double factor(int anglingLevel, int percentPerLevel, boolean streakHalves) {
        // A zero or negative percent disables all scaling, including the streak halving.
        if (percentPerLevel <= 0) {
            return 1;
        }
        // Only 10 levels count. For example, 5% at level 12 gives 1 - 0.5 = 0.5, and a streak
        // makes it 0.25. A percent of 10 or more can drive the factor to 0 or below.
        double factor = 1 - percentPerLevel / 100.0
            * Math.min(MAX_LEVELS, Math.max(0, anglingLevel));
        return streakHalves ? factor * 0.5 : factor;
    }

    /// The base wait scaled by the factor and rounded, never below the floor.
    public static int apply(int base, double factor, int floor) {
        // The floor catches factors that round the wait down to 0 or below.
        return Math.max(floor, (int) Math.round(base * factor));
    }
}
