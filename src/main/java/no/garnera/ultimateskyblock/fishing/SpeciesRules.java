package no.garnera.ultimateskyblock.fishing;

/**
 * The pure decisions behind Void species, lifted out of {@link Species} so they can run
 * with no server standing.
 */
public final class SpeciesRules {
    /** Vanilla time of day. The day is 24000 ticks. */
    public static final int DUSK_FROM = 12_000;
    public static final int DUSK_TO = 13_000;
    public static final int DAWN_FROM = 23_000;
    public static final int NIGHT_FROM = 13_000;
    public static final int NIGHT_TO = 23_000;

    private SpeciesRules() {
    }

    /** Folds the ever-counting world clock into a time of day. */
    public static int timeOfDay(long clock) {
        // floorMod keeps the result in 0 to 23999 even for a negative clock.
        return (int) Math.floorMod(clock, 24000L);
    }

    /** {@code from > to} reads as a window across midnight. */
    public static boolean inWindow(int time, int from, int to) {
        // Example: from 22000 to 2000 holds at 23500 and at 1000 but not at 12000; the end is
        // always exclusive.
        return from <= to ? time >= from && time < to : time >= from || time < to;
    }

    public static boolean twilight(int time) {
        // Dusk is 12000 to 12999; dawn runs from 23000 to the end of the day.
        return (time >= DUSK_FROM && time < DUSK_TO) || time >= DAWN_FROM;
    }

    public static boolean night(int time) {
        return time >= NIGHT_FROM && time < NIGHT_TO;
    }

    /** Compares moon phases modulo the eight-phase cycle. */
    public static boolean moon(int phase, int wanted) {
        // A wanted phase of 9 or -7 matches phase 1.
        return Math.floorMod(phase, 8) == Math.floorMod(wanted, 8);
    }
}
