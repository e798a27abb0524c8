package no.garnera.ultimateskyblock.skill;

/**
 * Pure math for skill xp grants.
 */
public final class SkillXp {
    private SkillXp() {}

    /** The tuning scale for one skill; missing entries (and null arrays) default to 1.0. */
    public static double scale(double[] scales, int ordinal) {
        // Negative scales are clamped to 0, and an ordinal out of range falls back to 1.0.
        return scales != null && ordinal >= 0 && ordinal < scales.length ? Math.max(0.0, scales[ordinal]) : 1.0;
    }

    /** The early-level multiplier (1.0 once past the early range or with a factor of 1 or less). */
    public static double early(int level, int earlyLevel, double factor) {
        // A factor below 1 is raised to 1, so the early range can never slow gains. Example: level
        // 3, earlyLevel 5, factor 2.0 gives 2.0.
        return level < earlyLevel ? Math.max(1.0, factor) : 1.0;
    }

    /**
     * The xp a grant yields after its multipliers (scale, oath rate and mentoring), rounded.
     * A negative amount counts as zero.
     */
    public static long granted(int amount, double scale, double oath, double mentoring) {
        // Example: 10 × 1.5 × 1.0 × 1.2 = 18.0, which rounds to 18. A result of exactly .5 rounds
        // up.
        return Math.round(Math.max(0, amount) * scale * oath * mentoring);
    }
}
