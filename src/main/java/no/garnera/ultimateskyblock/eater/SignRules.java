package no.garnera.ultimateskyblock.eater;

import no.garnera.ultimateskyblock.fishing.DepthBand;

public final class SignRules {
    private SignRules() {}

    /** Minimum tier for the abyss pull. */
    public static final int PULL_TIER = 5;
    /** Minimum dread stage for the abyss pull. */
    public static final int PULL_DREAD_STAGE = 3;
    /** Minimum tier for the shadow. */
    public static final int SHADOW_TIER = 4;
    /** Minimum tier for the tremble. */
    public static final int TREMBLE_TIER = 3;

    /** Within {@code radius} of home and at least {@code minLight} block light. */
    public static boolean litHome(double distance, int blockLight, int radius, int minLight) {
        // Both bounds are inclusive.
        return distance <= radius && blockLight >= minLight;
    }

    /** The stages in which the signs appear. */
    public static boolean active(Eater.Stage stage) {
        return stage == Eater.Stage.UNHEARD
                || stage == Eater.Stage.HEARD
                || stage == Eater.Stage.ANSWERED;
    }

    /** The abyss pull: deep tier, ABYSS band, dread stage high enough, night, and not yet pulled. */
    public static boolean pullQualifies(int tier, DepthBand band, int stage, boolean night, boolean pulledToday) {
        return tier >= PULL_TIER
                && band == DepthBand.ABYSS
                && stage >= PULL_DREAD_STAGE
                && night
                && !pulledToday;
    }

    /** Whether the stored pull day is today. */
    public static boolean pulledOn(long storedDay, long today) {
        return storedDay == today;
    }

    /**
     * The shadow's qualifying player: not in the lit home, and over the void,
     * on a bridge, or deep enough below.
     */
    public static boolean shadowQualifies(boolean voidBelow, boolean onBridge, int depth, int minDepth, boolean litHome) {
        // Lit home wins over every other reason to qualify.
        return !litHome && (voidBelow || onBridge || depth >= minDepth);
    }

    /**
     * The shadow chance: zero below {@link #SHADOW_TIER}, then one entry per
     * tier, clamped to the last.
     */
    public static double shadowChance(int tier, double[] perTier) {
        // A tier of 4 uses the first entry; an empty table gives no shadow.
        if (tier < SHADOW_TIER || perTier.length == 0) {
            return 0.0;
        }
        // Tiers past the end of the table reuse the last entry: with three entries, tier 9 uses
        // the third.
        return perTier[Math.min(tier - SHADOW_TIER, perTier.length - 1)];
    }

    /** Tremble: tier high enough, not yet tonight, and the roll won. */
    public static boolean trembles(int tier, boolean trembledToday, double roll, double chance) {
        // Strict less-than, so a chance of 0 never trembles and a chance of 1 always does for
        // rolls in [0,1).
        return tier >= TREMBLE_TIER && !trembledToday && roll < chance;
    }

    /** Alive, not spectating, not a ghost, and in the overworld. */
    public static boolean livingCrew(boolean alive, boolean spectating, boolean ghost, boolean overworld) {
        return alive && !spectating && !ghost && overworld;
    }

    /** A living player within {@code radius}. */
    public static boolean told(boolean awake, double distance, int radius) {
        return awake && distance <= radius;
    }

    /** The tremble time: 18000 plus up to 4000 ticks, from a roll clamped into [0,1). */
    public static int trembleAt(double frac) {
        // The clamp keeps the result within 18000..21999; a roll of 1.0 gives 21999.
        return 18000
                + (int) Math.floor(Math.max(0.0, Math.min(0.99999, frac))
                        * 4000.0);
    }
}
