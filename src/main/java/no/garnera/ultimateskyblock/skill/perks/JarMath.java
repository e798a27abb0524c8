package no.garnera.ultimateskyblock.skill.perks;

/**
 * The Jar's bank-to-level conversion, kept free of game types so it can be
 * tested as plain arithmetic.
 *
 * Levels follow the standard piecewise experience curve (the same one
 * {@code Entity#getXpNeededForNextLevel} uses). The bank stores points and
 * this curve only reads them.
 */
public final class JarMath {
    /** Upper bound for the level searches. */
    public static final int MAX_LEVELS = 65_536;

    private JarMath() {
    }

    /** Points needed to reach level+1 from exactly level. */
    public static long need(int level) {
        // Points to go from level to level+1, worked out: level 0 needs 7, level 15 needs 37, and
        // level 30 needs 112.
        return level >= 30 ? 112 + (level - 30) * 9L
                : level >= 15 ? 37 + (level - 15) * 5L
                : 7 + level * 2L;
    }

    /** Total points banked to sit exactly at this level. Closed form of summing {@link #need}. */
    public static long pointsFor(int level) {
        // A negative level is treated as 0.
        long l = Math.max(0, level);
        if (l <= 16) {
            // Each branch agrees with summing need; for example level 16 gives 256 + 96 = 352, and
            // level 17 gives (1445 - 1377 + 720) / 2 = 394.
            return l * l + 6 * l;
        }
        if (l <= 31) {
            return (5 * l * l - 81 * l + 720) / 2;
        }
        return (9 * l * l - 325 * l + 4440) / 2;
    }

    /** The highest level the banked points cover. */
    public static int levelFor(long points) {
        int lo = 0;
        int hi = 1;
        // Doubling finds an upper bound in about 16 steps; it stops at MAX_LEVELS even when the
        // points would reach further.
        while (pointsFor(hi) <= points && hi < MAX_LEVELS) {
            hi <<= 1;
        }
        while (lo < hi) {
            // Rounding the midpoint up keeps lo = mid from looping forever when hi = lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (pointsFor(mid) <= points) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** Points banked once the bank has reached this level and this fraction of the next. */
    public static long pointsOf(int level, float progress) {
        // Progress is clamped to 0..1, so a fraction outside that range cannot add more than one
        // level's worth.
        return pointsFor(level) + Math.round(Math.max(0f, Math.min(1f, progress)) * need(level));
    }

    /** What {@code levels} more costs, starting from {@code level}. */
    public static long price(int level, int levels) {
        return levels <= 0 ? 0 : pointsFor(level + levels) - pointsFor(level);
    }

    /** The most that {@code points} buys from {@code level} -- a binary search, never a per-level loop. */
    public static int affordable(int level, long points, int wanted) {
        int lo = 0;
        // A negative wanted gives 0, and the search never looks past MAX_LEVELS.
        int hi = Math.max(0, Math.min(wanted, MAX_LEVELS));
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (price(level, mid) <= points) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }
}
