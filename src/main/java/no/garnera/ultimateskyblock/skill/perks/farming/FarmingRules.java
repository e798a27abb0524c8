package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless formulas shared by the farming perks.
 */
public final class FarmingRules {

    /**
     * Works with cropChance: 25 / 10 floors to 2, giving a chance of 1/3 per random tick.
     */
    public static final float FIELD_GROWTH_SPEED = 10F;
    /** Random ticks one block receives per hour: 3 per 4096-block section per game tick, at 20 TPS. */
    public static final double RANDOM_TICKS_PER_HOUR = 20D * 3D * 3_600D / 4_096D;
    public static final int STALK_TICKS = 16;
    public static final double WART_CHANCE = 0.1D;
    public static final double BAMBOO_CHANCE = 1D / 3D;
    public static final double BEETROOT_SHARE = 2D / 3D;
    public static final double VOW_BRIDGE_BLOCKS = 16D;
    private FarmingRules() {}

    /** Radius of a square with the given side, at least 1: 3 -> 1, 5 -> 2, 7 -> 3, 9 -> 4. */
    public static int broadReach(int side) {
        // Even sides round down: 4 -> 1, and 1 or less still gives 1.
        return Math.max(1, (side - 1) / 2);
    }

    /** Radius of a square with the given side, at least 0: 3 -> 1, 5 -> 2, 7 -> 3, 9 -> 4. */
    public static int blessedReach(int side) {
        // Unlike broadReach, a side of 1 or less gives 0, a single block.
        return Math.max(0, (side - 1) / 2);
    }

    /** When dry, the chance is multiplied by the factor (at least 1) and capped at 1. */
    public static double dryGrowth(double baseChance, boolean dry, double factor) {
        // A factor below 1 never lowers the chance; a non-dry chance is returned as it is, even
        // above 1.
        return dry ? Math.min(1D, baseChance * Math.max(1D, factor)) : baseChance;
    }

    /** Festival factor: the crew boost, further multiplied by the Oathforged factor when oathforged. */
    public static double festivalFactor(double crewBoost, boolean oathforged, double oathforgedFactor) {
        // Negative inputs count as 0, so the factor is never negative; 1.5 crew and 2 oath give 3.
        return Math.max(0D, crewBoost) * (oathforged ? Math.max(0D, oathforgedFactor) : 1D);
    }

    public static int scaled(int value, double factor) {
        // Rounds to the nearest whole number and clamps at 0; 5 * 1.5 = 7.5 becomes 8. Results
        // above the int range wrap when cast.
        return (int) Math.max(0L, Math.round(value * factor));
    }

    /** Crop growth chance per random tick for a growth speed: 1 / (floor(25 / speed) + 1). */
    public static double cropChance(float speed) {
        // Speed 10 gives 1/3 and speed 1 gives 1/26; speeds above 25 give 1.
        return 1D / ((int) (25F / speed) + 1);
    }

    /** Expected completed growths per hour for a per-tick chance spread over the given number of steps. */
    public static double perHour(double chance, int steps) {
        // Steps below 1 count as 1, so there is no division by zero.
        return RANDOM_TICKS_PER_HOUR * chance / Math.max(1, steps);
    }

    /** A trough feeds while the adult count is below the limit. */
    public static boolean troughFeeds(int adults, int limit) {
        return adults < limit;
    }

    /** Servings handed out: whole pairs of ready animals, no more pairs than the room left under the limit. */
    public static int troughServings(int ready, int herd, int limit) {
        // A herd already at or over the limit leaves no room.
        int room = Math.max(0, limit - herd);
        int pairs = Math.min(Math.max(0, ready) / 2, room);
        // Always even: 5 ready with room for 3 pairs serves 4, and a room of 1 serves 2.
        return pairs * 2;
    }

    /** Twins are allowed while fewer of this kind have been bred than the limit. */
    public static boolean twins(int bredOfKind, int twins) {
        return bredOfKind < twins;
    }

    /** Reaching the threshold itself counts as bridged. */
    public static boolean bridged(double blocks) {
        return blocks >= VOW_BRIDGE_BLOCKS;
    }

    /** Square rings of offsets, nearest first, excluding the centre itself. */
    public static List<int[]> fieldCells(int radius) {
        List<int[]> cells = new ArrayList<>();
        for (int ring = 1; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the edge of each ring: ring 1 holds 8 cells, ring 2 holds 16, 8r
                    // for ring r. Radius 0 gives an empty list.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) cells.add(new int[]{dx, dz});
                }
            }
        }
        return cells;
    }
}
