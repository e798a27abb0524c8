package no.garnera.ultimateskyblock.bestiary;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The two folk affixes, paper-pure. Wisp is slowed on bright enough block
 * light; toll warns ahead and then slows nearby players who are not sneaking.
 * Neither lands on fliers.
 */
public final class FolkAffixRules {
    /** Mob kinds that never take a folk affix. */
    public static final java.util.Set<String> FLIERS = java.util.Set.of(
            "minecraft:phantom", "minecraft:ghast", "minecraft:blaze", "minecraft:vex", "minecraft:breeze",
            "minecraft:shulker");
    /**
     * Ticks before the toll at which the warning fires.
     */
    private static final int WARN = 20;

    private FolkAffixRules() {}

    /** Painter-stage gate. */
    public static boolean takesSlot(double roll, double share) {
        // Strict less-than: a share of 0 never takes a slot, and a share of 1 always does when
        // rolls fall in [0, 1).
        return roll < share;
    }

    /** Null = clean (no folk affix lands on a flier); otherwise wisp at
     *  overworld dusk on half the rolls, toll the rest. */
    public static @Nullable String pick(boolean overworldDusk, String entityId, double roll) {
        // Fliers are checked before anything else, so they stay clean whatever the roll or the
        // time of day.
        if (FLIERS.contains(entityId)) {
            return null;
        }
        return (overworldDusk && roll < 0.5) ? "wisp" : "toll";
    }

    /** Deterministic first-name pick from the roll. */
    public static String firstName(String affix, int bossRoll) {
        // floorMod keeps negative rolls at 0 or 1, so -3 picks 1 just as 3 does.
        int pick = Math.floorMod(bossRoll, 2);
        return affix.equals("wisp")
                ? (pick == 1 ? "Will-o'-the-Marsh" : "Lantern Jack")
                : (pick == 1 ? "Belfry Tom" : "the Ringer of Kitezh");
    }

    public static boolean wispSlowed(int blockLight, int pull) {
        return blockLight >= pull;
    }

    public static boolean tollWarn(long gameTime, int tollTicks) {
        // With tollTicks 200 the warning fires at game times 180, 380 and so on; tick 0 is
        // excluded, and tollTicks must be positive.
        return gameTime > 0 && Math.floorMod(gameTime, tollTicks) == tollTicks - WARN;
    }

    public static boolean tollNow(long gameTime, int tollTicks) {
        // Fires at multiples of tollTicks but never at time 0.
        return gameTime > 0 && Math.floorMod(gameTime, tollTicks) == 0;
    }

    /** Whether one player is hit by the toll — sneaking players, the dead,
     *  spectators and those outside the radius are spared. */
    public static boolean tollAffects(boolean sneaking, boolean alive, boolean spectator, double distSq, int radius) {
        // The radius is squared as a double to compare with the squared distance without a square
        // root.
        return !sneaking && alive && !spectator && distSq <= (double) radius * radius;
    }

    /** Riders mustered: the escort size, capped by the whole coins left, never negative. */
    public static int riders(int escort, double leftoverCoins) {
        // 2.9 coins with an escort of 4 gives 2 riders; negative coins give 0.
        return Math.max(0, Math.min(escort, (int) Math.floor(leftoverCoins)));
    }
}
