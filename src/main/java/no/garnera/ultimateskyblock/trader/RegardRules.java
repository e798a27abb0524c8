package no.garnera.ultimateskyblock.trader;

/** Pure regard math: ranks, gift outcomes and carried regard. */
public final class RegardRules
{
    public enum Outcome { LOVED, LIKED, SPARE, NO_MORE, ENOUGH, IGNORE }

    private RegardRules() {}

    /** Rank = how many thresholds the points reach. */
    public static int rank(int points, int[] thresholds)
    {
        int rank = 0;
        for (int t : thresholds)
            if (points >= t) rank++;
        return rank;
    }

    /** A gift's outcome for an item that is not a spare token. */
    public static Outcome gift(boolean loved, boolean liked, int given, int perVisit, boolean full)
    {
        return gift(loved, liked, false, given, perVisit, full);
    }

    /** Ignored unless loved, liked or spare; then fullness and the per-visit limit are checked. */
    public static Outcome gift(boolean loved, boolean liked, boolean spare,
        int given, int perVisit, boolean full)
    {
        // Check order matters: an unwanted item is IGNORE even when the persona is full, and
        // ENOUGH comes before NO_MORE.
        if (!loved && !liked && !spare) return Outcome.IGNORE;
        if (full) return Outcome.ENOUGH;
        if (given >= perVisit) return Outcome.NO_MORE;
        return loved ? Outcome.LOVED : liked ? Outcome.LIKED : Outcome.SPARE;
    }

    /** Carried regard: rank times perRank, clamped to [0, max]. */
    public static int carry(int rank, int perRank, int max)
    {
        // Example: rank 3, perRank 4, max 10 gives 10. A negative product gives 0.
        return Math.max(0, Math.min(max, rank * perRank));
    }
}
