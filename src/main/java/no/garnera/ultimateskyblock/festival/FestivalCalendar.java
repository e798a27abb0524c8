package no.garnera.ultimateskyblock.festival;

/**
 * Pure calendar logic: which festival falls on a given day, and whether its eve has begun
 * (from dusk of the day before).
 */
public final class FestivalCalendar {
    public enum Kind { NONE, FAIR, LANTERN }

    /**
     * Ticks per day; dayOf and timeOfDay use floor arithmetic so negative clocks still map to a
     * proper day and a time in 0..23999.
     */
    public static final long DAY = 24_000L;
    /** Time of day from which the eve of the next day's festival begins. */
    public static final int DUSK = 12_000;

    private FestivalCalendar() {
    }

    public static long dayOf(long clock) {
        return Math.floorDiv(clock, DAY);
    }

    public static int timeOfDay(long clock) {
        return (int) Math.floorMod(clock, DAY);
    }

    public static Kind kind(long clock) {
        // Eight-day cycle: day 4 is the fair, day 0 the lantern festival.
        int phase = (int) Math.floorMod(dayOf(clock), 8L);
        // Example: clock 96000 is day 4, the fair; day 8 wraps to phase 0, the lantern festival.
        return phase == 4 ? Kind.FAIR : phase == 0 ? Kind.LANTERN : Kind.NONE;
    }

    /** From dusk on, the festival of the following day; before dusk, none. */
    public static Kind eve(long clock) {
        // Example: clock 84000 is day 3 at dusk, so the eve reports day 4's fair.
        return timeOfDay(clock) >= DUSK ? kind(clock + DAY) : Kind.NONE;
    }
}
