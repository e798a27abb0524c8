package no.garnera.ultimateskyblock.oath;

/**
 * Pure quarry math: the drift step and the kill-to-mark conversion.
 */
public final class QuarryRules {
    public static final double DRIFT_STEP = 0.1;

    private QuarryRules() {}

    /** One drift tick: a fixed step down while within `range` and above `height` over the hunter's eye,
     *  otherwise 0. */
    public static double driftStep(double mobFeetY, double hunterEyeY, double height, double distSq, int range) {
        // The range is squared in double to avoid int overflow for large ranges.
        boolean near = distSq <= (double) range * range;
        // This is a strict greater-than, so a beast exactly at the height threshold stops.
        return near && mobFeetY > hunterEyeY + height ? -DRIFT_STEP : 0.0;
    }

    /** Marks owed for a kill count: one per `perMark` kills, never negative; none when `perMark` is not
     *  positive. */
    public static int marksEarned(int kills, int perMark) {
        // Integer division floors; for example, 7 kills at 3 per mark gives 2.
        return perMark <= 0 ? 0 : Math.max(0, kills) / perMark;
    }
}
