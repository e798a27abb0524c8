package no.garnera.ultimateskyblock.fishing;

/** Pure helpers for buoy catch counts, look-at keys and range checks. */
public final class BuoyRules {

    private BuoyRules() {}

    /** True when the squared distance is within the range; a negative range is never in range. */
    public static boolean inRange(double distanceSquared, int rangeBlocks) {
        // Widened to double before squaring so a large range cannot overflow int; a range of 5
        // admits a squared distance up to 25.
        return rangeBlocks >= 0 && distanceSquared <= (double) rangeBlocks * rangeBlocks;
    }

    /** Catches earned at one per {@code every}; zero when {@code every} is below one. */
    public static int catches(int count, int every) {
        // Negative counts are treated as zero; with every = 3, counts 0 to 2 give 0 catches and 3
        // gives 1.
        return every < 1 ? 0 : Math.max(0, count) / every;
    }

    /** The look-at key for a buoy's state. {@code null} when there is nothing to show. */
    public static String lookKey(boolean full, boolean chested, boolean hanging) {
        // Full takes priority over every other state, then a missing container, then a hanging
        // line.
        if (full) return "angling.ultimateskyblock.buoy.full";
        if (!chested) return "angling.ultimateskyblock.buoy.no_chest";
        return hanging ? "angling.ultimateskyblock.buoy.fishing" : null;
    }
}
