package no.garnera.ultimateskyblock.eater;

/**
 * The cycle's arithmetic, kept pure.
 */
public final class EaterClock {
    public static final long DAY = 24000L;
    /** The night window, as time-of-day. */
    public static final long DUSK = 12500L;
    public static final long NIGHT = 13000L;
    public static final long MIDNIGHT = 18000L;
    public static final long DAWN = 23000L;

    private EaterClock() {
    }

    /** The level clock reduced to time of day, nonnegative for any value. */
    public static long timeOfDay(long dayTime) {
        // floorMod keeps negative clocks in 0..23999, e.g. -1000 gives 23000.
        return Math.floorMod(dayTime, DAY);
    }

    /** Whether time-of-day sits inside the night window. */
    public static boolean night(long dayTime) {
        long t = timeOfDay(dayTime);
        // The window is NIGHT inclusive to DAWN exclusive; DUSK is not used here.
        return t >= NIGHT && t < DAWN;
    }

    /** The 1-based day number of the clock. */
    public static long day(long dayTime) {
        // Day 1 covers 0..23999; 24000 starts day 2.
        return Math.floorDiv(dayTime, DAY) + 1;
    }

    /**
     * Whether the clock crossed a time-of-day mark strictly after
     * {@code before} and at or before {@code now}.
     */
    public static boolean crossed(long before, long now, long mark) {
        // A clock that stood still or went backwards crosses nothing.
        if (now <= before) return false;
        // Start of the day containing before, plus the mark. E.g. before 30000, mark 13000:
        // 30000-6000+13000 = 37000.
        long next = before - timeOfDay(before) + mark;
        // A mark at or before before's time of day already passed today, so look at tomorrow's.
        if (next <= before) {
            next += DAY;
        }
        return next <= now;
    }
}
