package no.garnera.ultimateskyblock.home;

/**
 * The pure stretches of waymark behavior, kept apart from the store they run inside of so they can be
 * unit-tested without a live store. Every answer here is a count or flags in, a flag or a number out
 * &mdash; no world, no server, nothing to clean up.
 * <ul>
 *   <li>{@link #lit} &mdash; whether a hearth has enough markers to be lit.</li>
 *   <li>{@link #levels} &mdash; the levels charged or refunded for a hall.</li>
 *   <li>{@link #listed} &mdash; whether a hall may be offered as a way home.</li>
 * </ul>
 */
public final class WaymarkRules {
    private WaymarkRules() {}

    /** A hearth is lit by two or more markers. */
    public static boolean lit(int hearthMarkers) {
        return hearthMarkers >= 2;
    }

    /**
     * Whether a death may point through this hall as "to the Waymark": both ends home, or the chord
     * is lit.
     */
    public static boolean listed(boolean fromHome, boolean toHome, boolean chordLit) {
        // && binds tighter than ||, so this reads (fromHome && toHome) || chordLit; a lit chord
        // lists the hall even when neither end is home.
        return fromHome && toHome || chordLit;
    }

    /**
     * The levels for the hall: a hall with both ends home costs {@code homeLevels}, or nothing when an
     * end is snug; any other hall costs {@code chordLevels}.
     */
    public static int levels(boolean fromHome, boolean toHome, boolean snugEnd, int chordLevels,
                      int homeLevels) {
        // An end that is not home always costs chordLevels, whatever snugEnd says; snugEnd only
        // matters when both ends are home.
        if (!fromHome || !toHome) return chordLevels;
        return snugEnd ? 0 : homeLevels;
    }
}
