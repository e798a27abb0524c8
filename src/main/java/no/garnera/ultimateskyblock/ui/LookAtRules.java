package no.garnera.ultimateskyblock.ui;

import java.util.Objects;

/** When the look-at cadence sends. Pure for tests. */
public final class LookAtRules {
    private LookAtRules() {}

    /**
     * A send is due when the aim changed and one interval has passed, or every five intervals
     * while the aim stays on the same thing. A steady aim at nothing never sends.
     */
    public static boolean shouldSend(long tick, long lastSentTick, Object lastTarget, Object target, int intervalTicks) {
        if (Objects.equals(lastTarget, target)) {
            // For example, an interval of 4 refreshes a steady aim every 20 ticks.
            return target != null && tick - lastSentTick >= 5L * intervalTicks;
        }
        // A changed aim, including a move to nothing, waits one interval.
        return tick - lastSentTick >= intervalTicks;
    }
}
