package no.garnera.ultimateskyblock.travel;

/**
 * Pure rules for the ferry.
 */
public final class FerryRules {
    private FerryRules() {}

    /** Distance per sweep above which a move is not counted as flown. */
    public static final double MAX_SECOND = 64.0;

    /**
     * Blocks flown between two sweeps, rounded; moves longer than
     * MAX_SECOND count as zero.
     */
    public static int flown(double dx, double dy, double dz) {
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A jump over 64 blocks, such as a teleport, counts nothing rather than being capped; 2.5
        // rounds to 3.
        return d > MAX_SECOND ? 0 : (int) Math.round(d);
    }

    /** True when the player has not boarded yet or last boarded on an
     *  earlier day. */
    public static boolean boardCueDue(long lastDay, long today) {
        // A negative lastDay means never boarded; a day earlier than today makes the cue due
        // again.
        return lastDay < 0 || today > lastDay;
    }

    /** A tear is due when the cell is empty and a tear lies nearby. */
    public static boolean tearDue(boolean cellEmpty, int tearsNearby) {
        return cellEmpty && tearsNearby > 0;
    }

    /**
     * Marks a cell whose timer is not running; day numbers are taken to be non-negative so they
     * never equal it.
     */
    public static final long NOT_COUNTING = -1L;

    /** Restore once the cell has been empty for at least the given days. */
    public static boolean restoreDue(long today, long seenEmpty, int days) {
        // With 3 days, a cell seen empty on day 10 is due from day 13; with 0 days it is due on
        // the next daily sweep.
        return seenEmpty != NOT_COUNTING && today - seenEmpty >= days;
    }
}
