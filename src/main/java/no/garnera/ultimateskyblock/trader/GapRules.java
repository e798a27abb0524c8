package no.garnera.ultimateskyblock.trader;

import java.util.Arrays;

/** The village gap, as pure rules.
 *
 *  The early mark is the later of the breather floor and the
 *  turn-in time of the last eligible resident, capped at the full
 *  gap. */
public final class GapRules {

    private GapRules() {}

    /**
     * Returns the full gap when eligible is zero or less, or when fewer turn-in times than
     * eligible are given. Otherwise it takes the eligible-th earliest time; for example, times 50,
     * 10 and 30 with eligible 2 give 30, then max with the breather and min with the gap.
     */
    public static long early(long gapTicks, int eligible, long[] turnInTicks, long floorTicks, double mult) {
        if (eligible <= 0 || turnInTicks.length < eligible) return gapTicks;
        // Sorted on a copy so the caller's array keeps its order.
        long[] sorted = turnInTicks.clone();
        Arrays.sort(sorted);
        long breather = Math.round(floorTicks * mult);
        return Math.min(gapTicks, Math.max(breather, sorted[eligible - 1]));
    }

    /** The mark for hurrying: the breather floor past the given end
     *  tick, but never before now. */
    public static long target(long endTick, long now, long floorTicks, double mult) {
        return Math.max(now, endTick + Math.round(floorTicks * mult));
    }
}
