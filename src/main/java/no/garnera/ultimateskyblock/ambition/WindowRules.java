package no.garnera.ultimateskyblock.ambition;

/// The window's closing rule: it closes once the pact window has passed and, when a minimum
/// book tier is set, the open tier has reached it.
public final class WindowRules {
    private WindowRules() {}

    public static boolean closes(long windowTicks, int pactWindowTicks, int openTier, int minBookTier) {
        // A minimum tier of 0 or less means only time matters; both the window and the tier must
        // be reached.
        return windowTicks >= pactWindowTicks && (minBookTier <= 0 || openTier >= minBookTier);
    }
}
