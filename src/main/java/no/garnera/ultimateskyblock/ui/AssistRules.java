package no.garnera.ultimateskyblock.ui;

/** Widening math for timing assist: windows only grow, never shrink. */
public final class AssistRules {
    private AssistRules() {}

    /**
     * A tick window stretched by the player's assist. Multipliers below 1.0 or NaN count
     * as 1.0, and the multiplier is capped at {@code max}.
     *
     * @param windowTicks baseline window length
     * @param assist      the player's timing-assist multiplier
     * @param max         the most the window may be stretched; NaN or 1.0 allows no stretch
     * @return round(windowTicks * multiplier)
     */
    public static int scaled(int windowTicks, double assist, double max) {
        // The cap is never below 1.0, so the window never shrinks; with max 2.0 and assist 3.0 a
        // 10-tick window becomes 20.
        double cap = Double.isNaN(max) ? 1.0 : Math.max(1.0, max);
        double want = Double.isNaN(assist) ? 1.0 : Math.max(1.0, assist);
        double capped = Math.min(cap, want);
        // Rounded to nearest: a 5-tick window at 1.5 gives 7.5, which rounds to 8.
        return (int) Math.round(windowTicks * capped);
    }
}
