package no.garnera.ultimateskyblock.hall;

/**
 * Moon-phase arithmetic over day numbers, with no Minecraft types in it.
 */
public final class MoonPhaseRules {
    /**
     * Phases repeat every 8 days.
     */
    public static final int PHASES = 8;

    private MoonPhaseRules() {}

    /** The phase of the given day, 0 to 7. */
    public static int phase(final long epochDay) {
        // floorMod keeps negative day numbers in 0 to 7; day -1 is phase 7.
        return Math.floorMod(epochDay, PHASES);
    }

    public static boolean isDay(final int phase, final long epochDay) {
        return phase(epochDay) == phase;
    }

    /** Days until {@code phase} next comes round; 0 when it is today. */
    public static int daysTo(final int phase, final long epochDay) {
        // From phase 6 to phase 1 is floorMod(1 - 6, 8) = 3 days.
        return Math.floorMod(phase - phase(epochDay), PHASES);
    }
}
