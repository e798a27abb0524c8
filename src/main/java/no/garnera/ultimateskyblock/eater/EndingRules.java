package no.garnera.ultimateskyblock.eater;

/**
 * The timing and safety rules of the end sequence, kept as plain
 * constants and pure decisions.
 */
public final class EndingRules {

    private EndingRules() {}

    /** Ticks after death before the chorus plays (3 s). */
    public static final int CHORUS_AFTER = 60;
    /** Ticks after death before the page starts rising (10 s). */
    public static final int PAGE_AFTER = 200;
    /** Ticks of the light cue (10 s). */
    public static final int LIGHT_TICKS = 200;
    /** Range of the light cue. */
    public static final int LIGHT_RANGE = 96;
    public static final int SINK_TICKS = 40;
    /** Blocks below the deck where the page starts. */
    public static final int PAGE_DEPTH = 20;
    /** Blocks per tick the page rises. */
    public static final double PAGE_RISE = 0.30;
    /** Distance from home or the Rock within which the end screen may show. */
    public static final double SAFE_RADIUS = 32.0;

    /**
     * The end screen's safety rule, as one pure decision: solid ground,
     * close to home or the Rock, nobody hostile near, and not in a
     * fluid. Anything false defers the screen without spending it.
     */
    public static boolean safe(boolean onSolid, double fromHome, double fromRock,
                               boolean hostileNear, boolean inFluid) {
        // Any failing condition returns false; the caller then leaves the player unseen, so the
        // screen is tried again later.
        return onSolid
                && (fromHome <= SAFE_RADIUS || fromRock <= SAFE_RADIUS)
                && !hostileNear
                && !inFluid;
    }

    /** The hearing rule of the chorus, by distance to the deck. */
    public static boolean hearsChorus(double distance, int radius) {
        // Inclusive, so a player exactly at the radius hears it.
        return distance <= radius;
    }

    /** Ticks after the chorus begins when each caption is shown. */
    public static final int[] CAPTION_AT = {0, 16, 32, 48, 117, 180, 237, 313, 415};

    /** How many caption parts the chorus has. */
    public static final int PARTS = 9;

    /** The page's starting height below the deck. */
    public static double pageStartY(int deckY) {
        return deckY - PAGE_DEPTH;
    }

    /** The page has reached the surface. */
    public static boolean pageArrived(double y, int deckY) {
        // Arrival is one block above the deck's base level, where the item rests on the deck.
        return y >= deckY + 1.0;
    }
}
