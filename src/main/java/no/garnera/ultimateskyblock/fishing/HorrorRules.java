package no.garnera.ultimateskyblock.fishing;

/**
 * The horror rules as pure functions: whether it is night, the odds multiplier, the chance of a
 * horror and whether something is behind the caster.
 */
public final class HorrorRules {

    /** Clock time at which night begins. */
    public static final long DUSK = 13000L;

    /** Clock time at which night ends. */
    public static final long DAWN = 23000L;

    /** Ticks in one day. */
    public static final long DAY = 24000L;

    /** How far against the facing a point must lie to count as behind. */
    public static final double BEHIND_SLACK = 0.5;

    private HorrorRules() {
    }

    /** Whether the clock time falls between dusk and dawn. */
    public static boolean night(long clockTime) {
        // floorMod keeps negative clock times inside [0, DAY), so -1000 maps to 23000, which is
        // dawn and so not night.
        long ofDay = Math.floorMod(clockTime, DAY);
        // Dusk counts as night but dawn does not: 13000 through 22999 are night.
        return ofDay >= DUSK && ofDay < DAWN;
    }

    /**
     * The odds multiplier: the Night Line multiplier (if the line is one) times the bait, which never
     * counts below zero, capped at {@code max}.
     */
    public static double multiplier(boolean nightLine, double nightLineMultiplier, double bait, double max) {
        // Negative bait counts as zero, which zeroes the multiplier; the Night Line multiplier
        // only applies when the line is one. For example 2.0 times bait 1.5 gives 3.0, cut to max
        // if max is lower.
        double m = (nightLine ? nightLineMultiplier : 1.0) * Math.max(0, bait);
        return Math.min(max, m);
    }

    /**
     * The chance of a horror: {@code multiplier} in N, with N taken from the full-moon or the night
     * setting, clamped to [0, 1]. Zero during the day or when N is not positive.
     */
    public static double chance(boolean night, boolean fullMoon, int oneInNight, int oneInFullMoon, double multiplier) {
        // The full-moon setting replaces the night setting rather than adding to it.
        int oneIn = fullMoon ? oneInFullMoon : oneInNight;
        if (!night || oneIn <= 0) {
            return 0.0;
        }
        // For example multiplier 3 with one-in 100 gives 0.03; a multiplier above oneIn is held at
        // 1.
        return Math.max(0.0, Math.min(1.0, multiplier / oneIn));
    }

    /**
     * Whether a point at offset ({@code dx}, {@code dz}) from the caster lies behind the caster, who
     * faces {@code (faceX, faceZ)}. Without a horizontal facing nothing is behind.
     */
    public static boolean behind(double dx, double dz, double faceX, double faceZ) {
        double length = Math.sqrt(faceX * faceX + faceZ * faceZ);
        // A facing straight up or down has no horizontal part, so it is treated as facing nowhere
        // rather than dividing by zero.
        if (length < 1.0E-6) {
            return false;
        }
        // This projects the offset onto the unit facing, so a point counts as behind only when it
        // lies more than half a block against the facing.
        return (dx * faceX + dz * faceZ) / length < -BEHIND_SLACK;
    }
}
