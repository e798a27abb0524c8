package no.garnera.ultimateskyblock.callback;

import org.jspecify.annotations.Nullable;

/**
 * The relight decisions, sans blocks.
 */
public final class SiteRules {

    /** No player may be nearer than this many blocks for a site to relight. */
    public static final int EMPTY_RADIUS = 32;

    private SiteRules() {
    }

    /** A site is cleared once its kills reach the required count. */
    public static boolean cleared(int kills, int need) {
        // Reaching the count clears the site; a need of zero or less is met by any kill count.
        return kills >= need;
    }

    /**
     * With keepers enabled, a site waits until its keeper's verdict is in: spared or killed.
     */
    public static boolean settled(@Nullable String keeperVerdict, boolean keepersEnabled) {
        // With keepers disabled every site is settled; otherwise any verdict other than "spared"
        // or "killed", including null, keeps it waiting.
        return !keepersEnabled || "spared".equals(keeperVerdict) || "killed".equals(keeperVerdict);
    }

    /**
     * Every condition must hold: cleared, settled, not yet lit, daytime, no player within
     * {@link #EMPTY_RADIUS}, and the chunk loaded.
     */
    public static boolean relightReady(boolean cleared, boolean settled, boolean alreadyLit,
            boolean day, int nearestPlayerBlocks, boolean chunkLoaded) {
        // Exactly EMPTY_RADIUS blocks away still allows a relight.
        return cleared && settled && !alreadyLit && day
                && nearestPlayerBlocks >= EMPTY_RADIUS && chunkLoaded;
    }

    /** A natural spawn inside a relit site is kept with probability {@code factor}. */
    public static boolean keepsSpawn(double roll, double factor) {
        // A factor of 0 discards every spawn and 1 keeps every roll in [0, 1).
        return roll < factor;
    }
}
