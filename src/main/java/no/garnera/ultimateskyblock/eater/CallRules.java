package no.garnera.ultimateskyblock.eater;

import no.garnera.ultimateskyblock.fishing.DepthBand;

/**
 * The whale's calls, as rules rather than sounds: the depth band picks a row
 * of the table, and being nearer shifts it further.
 */
public final class CallRules {

    public record Call(String cue, float volume, boolean positional) {
    }

    /**
     * Row order runs from farthest to closest; call clamps to the last row.
     */
    private static final Call[] ROWS = {
            new Call("eater.call.far", 0.40f, false),
            new Call("eater.call.far", 0.80f, false),
            new Call("eater.call.near", 0.90f, false),
            new Call("eater.call.close", 1.00f, true),
    };

    private CallRules() {
    }

    private static int row(DepthBand band) {
        return switch (band) {
            case NONE, SHALLOWS -> 0;
            case DROP -> 1;
            case DEEP -> 2;
            case ABYSS -> 3;
        };
    }

    /** The call for a band, moved up the table by {@code tierBoost} rows. */
    public static Call call(DepthBand band, int tierBoost) {
        // Negative boosts count as 0, and rows past the end stay on the closest call.
        return ROWS[Math.min(ROWS.length - 1, row(band) + Math.max(0, tierBoost))];
    }

    /** A delay picked uniformly from {@code fromTicks} to {@code toTicks}. */
    public static long nextDelay(double roll, int fromTicks, int toTicks) {
        // With roll in [0, 1) the result stays within both ends; e.g. 20 to 40 with roll 0.5 gives
        // 20 + floor(10.5) = 30.
        return fromTicks + (long) Math.floor(roll * (toTicks - fromTicks + 1));
    }

    /** Due once the next call time has come and the minimum gap since the last call has passed. */
    public static boolean due(long now, long due, long lastCall, int minGap) {
        // Both conditions must hold; an early due time still waits for minGap.
        return now >= due && now - lastCall >= minGap;
    }

    /** Heard outside NONE at tier 1 and up; in the shallows only from {@code notchFrom}. */
    public static boolean hears(DepthBand band, int notchEffective, int notchFrom) {
        // notchEffective below 1 silences every band, whatever notchFrom is.
        return band != DepthBand.NONE
                && (band != DepthBand.SHALLOWS || notchEffective >= notchFrom)
                && notchEffective >= 1;
    }

    /** Past this horizontal distance a call counts as far. */
    public static boolean far(double distance, int farFrom) {
        return distance > farFrom;
    }

    /** One row nearer for a child tonight, one more for being far. */
    public static int nearer(boolean childNearby, boolean farNow) {
        // Gives 0, 1 or 2 rows for call's tierBoost.
        return (childNearby ? 1 : 0) + (farNow ? 1 : 0);
    }

    /** Dread is added from stage 2 on. */
    public static boolean addsDread(int state) {
        return state >= 2;
    }

    /** Quiet spells apply in the deep and the abyss from tier 2 on. */
    public static boolean quietApplies(DepthBand band, int state) {
        // Same stage threshold as addsDread, limited to the two deepest bands.
        return state >= 2 && (band == DepthBand.DEEP || band == DepthBand.ABYSS);
    }

    /** The end of a quiet spell of random length within a fixed span. */
    public static long quietUntil(long now, double roll, int fromTicks, int toTicks) {
        return now + nextDelay(roll, fromTicks, toTicks);
    }
}
