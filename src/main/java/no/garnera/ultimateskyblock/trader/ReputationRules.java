package no.garnera.ultimateskyblock.trader;

/** The reputation ladder's arithmetic: pure, so it is testable with no server. */
public final class ReputationRules
{
    private ReputationRules() {}

    /** The tier a given total has earned: how many thresholds it reaches. */
    public static int tier(int reputation, int[] thresholds)
    {
        int tier = 0;
        for (int threshold : thresholds)
        {
            if (reputation >= threshold) tier++;
        }
        return tier;
    }

    /** The floor a tier stands on: everything above it is spare. */
    public static int floor(int heldTier, int[] thresholds)
    {
        // A tier above the number of thresholds uses the last threshold. Example: tier 2 with
        // {10,25,50} stands on 25.
        return heldTier <= 0 || thresholds.length == 0
            ? 0 : thresholds[Math.min(heldTier, thresholds.length) - 1];
    }

    /** How much of the total is not load-bearing for the current tier. */
    public static int spare(int reputation, int heldTier, int[] thresholds)
    {
        return Math.max(0, reputation - floor(heldTier, thresholds));
    }

    /** The threshold of the next tier, or -1 at the top. */
    public static int next(int heldTier, int[] thresholds)
    {
        // Example: tier 1 with {10,25,50} gives 25; tier 3 gives -1. A negative tier reads index
        // 0.
        return heldTier >= thresholds.length ? -1 : thresholds[Math.max(0, heldTier)];
    }

    // ==================================================================
    // Solo banking: a lone player sees the first bar scaled by a factor;
    // once reached, that lower bar is banked and kept.
    // ==================================================================

    /** Solo applies when enabled and exactly one player is online. */
    public static boolean alone(int onlinePlayers, boolean enabled)
    {
        return enabled && onlinePlayers == 1;
    }

    /** The first bar scaled by the factor, kept within [1, tierOne]. */
    public static int soloBar(int tierOne, double factor)
    {
        // The 1e-9 stops a floating-point error from pushing ceil up one step. Example: 10 times
        // 0.3 gives 3, not 4.
        return Math.max(1, Math.min(tierOne, (int) Math.ceil(tierOne * factor - 1e-9)));
    }

    /** The thresholds with the first bar lowered by the banked bar, or else by the solo bar. */
    public static int[] thresholds(int[] base, boolean alone, double factor, int banked)
    {
        int[] out = base.clone();
        if (out.length == 0) return out;
        if (banked > 0)
            out[0] = Math.min(out[0], banked);
        else if (alone)
            out[0] = soloBar(out[0], factor);
        return out;
    }

    /** The solo bar to bank now, or 0 if nothing is to be banked. */
    public static int toBank(int reputation, int[] base, boolean alone, double factor, int banked)
    {
        if (banked > 0 || !alone || base.length == 0) return 0;
        int bar = soloBar(base[0], factor);
        // Nothing is banked if the factor does not actually lower the bar.
        return bar < base[0] && reputation >= bar ? bar : 0;
    }
}
