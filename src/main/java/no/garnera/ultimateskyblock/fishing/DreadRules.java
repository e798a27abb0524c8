package no.garnera.ultimateskyblock.fishing;

/** The numbers behind the dread meter: what counts as which stage, and how much each thing is worth. */
public final class DreadRules {
    private DreadRules() {}

    /**
     * Counts how many stage thresholds the dread has reached, so thresholds need not be sorted;
     * with {0, 30, 60}, dread 45 gives stage 2 and an empty array always gives 0.
     */
    public static int stage(int dread, int[] stages) {
        int stage = 0;
        for (int start : stages) {
            if (dread >= start) {
                stage++;
            }
        }
        return stage;
    }

    /** Dread added on a bite, growing with the band index. */
    public static int riseOnBite(int perBite, double bandGain, int bandIndex) {
        return riseOnBite(perBite, bandGain, bandIndex, 1.0);
    }

    /** The bite cost, scaled by an extra factor. */
    public static int riseOnBite(int perBite, double bandGain, int bandIndex, double factor) {
        // Rounded, not truncated: perBite 10, bandGain 0.25, bandIndex 2 and factor 1.0 give 10 *
        // 1.5 = 15.
        return (int) Math.round(perBite * (1.0 + bandGain * bandIndex) * factor);
    }

    /** Total dread rate per minute: the lantern rate with a lantern or company, plus the day and idle rates. */
    public static int perMinute(boolean lantern, boolean company, boolean day, boolean idle,
            int lanternRate, int dayRate, int idleRate) {
        return (lantern || company ? lanternRate : 0) + (day ? dayRate : 0) + (idle ? idleRate : 0);
    }

    /**
     * Applies one minute of ebb. The ebb accumulates in a fraction, and every 60 of it removes one point of dread,
     * so a small ebb still clears the meter over time.
     *
     * @return {dread, fraction} to store back; both are 0 once dread reaches 0
     */
    public static int[] fall(int value, int frac, int perMinute) {
        // A negative rate adds nothing, so ebb can never raise dread or shrink the stored
        // fraction.
        int f = frac + Math.max(0, perMinute);
        int v = value;
        // Stops at zero dread even with fraction left over, and that leftover is discarded below;
        // frac 50 and perMinute 130 give f 180, which removes three points.
        for (; f >= 60 && v > 0; f -= 60, v--) {
            // each 60 of accumulated fraction removes one point
        }
        return v == 0 ? new int[] {0, 0} : new int[] {v, f};
    }

    /** Odds that one minute brings a horror, using the shared horror curve for the current stage. */
    public static double horrorChance(boolean night, boolean fullMoon, int[] oneIn, int[] stages,
            int dread, int max, double multiplier) {
        if (night && dread >= max) {
            return 1.0; // full dread at night always brings one
        }
        // Both indices are clamped to the last curve entry, so extra stage thresholds beyond the
        // curve reuse its top odds.
        int stage = Math.min(stage(dread, stages), oneIn.length - 1);
        int moon = Math.min(stage + 1, oneIn.length - 1);
        return HorrorRules.chance(night, fullMoon, oneIn[stage], oneIn[moon], multiplier);
    }

    /** Dread left after a thrash: the start of the second stage. */
    public static int afterThrash(int[] stages) {
        // Needs at least two stage thresholds, or this throws.
        return stages[1];
    }

    /** Dread left after time away, one idle ebb per night minute. */
    public static int settleAway(int value, long nightMinutes, int idlePerMinute) {
        // Subtracts in long arithmetic and clamps at zero before narrowing, so a long absence
        // cannot wrap around.
        return (int) Math.max(0, value - nightMinutes * Math.max(0, idlePerMinute));
    }
}
