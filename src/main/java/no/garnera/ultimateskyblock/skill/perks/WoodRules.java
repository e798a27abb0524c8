package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pure (Minecraft-free) wood-skill numbers and geometry, kept apart so they can be tested without a
 * server.
 */
public final class WoodRules {

    private WoodRules() {}

    /** The timber radius: the largest of the base and the unlocked axes' radii, scaled up by {@code boost}
     *  (a boost below 1 is ignored). */
    public static int timberRadius(int base, int ring, int oathforged, boolean honed, boolean forged, double boost) {
        int radius = base;
        if (honed)  radius = Math.max(radius, ring);
        if (forged) radius = Math.max(radius, oathforged);

        // Boost only ever scales the radius up. Example: radius 5 with boost 1.3 becomes
        // round(6.5) = 7.
        return (int) Math.round(radius * Math.max(1.0, boost));
    }

    /** Units after a refund: adds at least one, up to half a charge, but never fills the charge
     *  (caps at {@code perCharge - 1}) and never lowers {@code units}. Pure. */
    public static int refundUnits(int units, int perCharge) {
        if (perCharge <= 1) return units;                  // nothing to refund on a single-unit charge

        // Example: perCharge 8, units 3 becomes min(3 + 4, 7) = 7. Units at 7 already stay at 7,
        // and units above the cap are kept as they are.
        return Math.max(units, Math.min(units + Math.max(1, perCharge / 2), perCharge - 1));
    }

    /** The stump cap: the largest of the base and the held axes' caps. Pure. */
    public static int stumpMax(int base, int pollard, int bonsai, boolean honed, boolean bonsaiHeld) {
        int max = base;

        if (honed)      max = Math.max(max, pollard);
        if (bonsaiHeld) max = Math.max(max, bonsai);

        return max;
    }

    /** Saplings from a graft: the expected sapling count of the leaves' share, rounded down, but at
     *  least {@code least}. Pure. */
    public static int wholeGraft(int leaves, double saplingChance, double share, int least) {
        double roll = Math.max(0, leaves) * Math.max(0.0, saplingChance) * Math.min(1.0, Math.max(0.0, share));

        // The small epsilon keeps float error from rounding exact products down. Example: 10
        // leaves × 0.3 × 1.0 may come out as 2.9999999, yet gives 3.
        return Math.max(least, (int) Math.floor(roll + 1e-9));
    }

    /** The chance per check to refill, so a refill comes about every {@code stockTicks}. Pure. */
    public static double refillChance(int stockTicks, int checkTicks) {
        // Example: stockTicks 1,200 and checkTicks 20 give 1/60 per check. A check interval longer
        // than the stock time is clamped to certainty.
        return Math.min(1.0, (double) Math.max(0, checkTicks) / Math.max(1, stockTicks));
    }

    /** The rootway length for the unlocked perks. {@code lengths} is indexed by perk combination:
     *  0/1 rootbridge (without/with living span), 2/4 wildwood alone (without/with old growth),
     *  3/5 wildwood with rootbridge (without/with old growth). Pure. */
    public static int rootwayLength(boolean rootbridge, boolean livingSpan, boolean wildwood, boolean oldGrowth, int[] lengths) {
        int length = 0;

        if (rootbridge) length = livingSpan ? lengths[1] : lengths[0];
        // The wildwood length replaces the rootbridge length only if it is longer.
        if (wildwood)   length = Math.max(length, rootbridge
                ? (oldGrowth ? lengths[5] : lengths[3])
                : (oldGrowth ? lengths[4] : lengths[2]));

        return length;
    }

    /** How many turns a rootway may take: one with rootbridge plus living span or wildwood. */
    public static int rootwayTurns(boolean rootbridge, boolean livingSpan, boolean wildwood) {
        return rootbridge && (livingSpan || wildwood) ? 1 : 0;
    }

    // ---- the rootway span ---------------------------------------------------------------------
    // A span is a list of leg lengths in blocks; these find which leg a distance along it falls on,
    // how far into that leg it is, and whether a span fits the given limits.

    /** The leg that distance {@code total} along the span falls on - the last leg takes any
     *  overshoot. Pure. */
    public static int leg(double[] legs, double total) {
        double spent = total;

        for (int leg = 0; leg < legs.length - 1; leg++) {
            // A distance exactly at a leg's end belongs to that leg, not the next.
            if (spent <= legs[leg]) return leg;

            spent -= legs[leg];
        }

        return legs.length - 1;
    }

    /** How far into its leg distance {@code total} is, clamped to the leg. Pure. */
    public static double into(double[] legs, double total) {
        double spent = total;

        for (int leg = 0, here = leg(legs, total); leg < here; leg++) spent -= legs[leg];

        // Clamping sends negative distances to 0 and overshoot to the end of the last leg.
        return Math.max(0, Math.min(legs[leg(legs, total)], spent));
    }

    /** Whether every leg is at least {@code minimum} and the total at most {@code budget}. Pure. */
    public static boolean fits(double[] legs, double minimum, double budget) {
        double total = 0;

        for (double leg : legs) {
            if (leg < minimum) return false;

            total += leg;
        }

        return total <= budget;
    }

    // ---- the cut-off rule -------------------------------------------------------------------
    // A leaf is cut off once no path through the crown's leaves brings it within reach of wood.
    // Neighbours are the six face offsets, so the walk is a plain BFS.

    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /** A block position packed into a long - 26 bits each of x and z and 12 bits of y, all
     *  signed, so negative coordinates keep their own keys. */
    public static long pack(int x, int y, int z) {
        // x sits in bits 38 to 63, z in bits 12 to 37 and y in bits 0 to 11. Each keeps its
        // two's-complement low bits, so x and z range from -2^25 to 2^25-1 and y from -2048 to
        // 2047.
        return ((long) (x & 0x3ff_ffff) << 38) | ((long) (z & 0x3ff_ffff) << 12) | (y & 0xfff);
    }

    public static int x(long pos) { return (int) (pos >> 38); }
    /**
     * Shifting left and then arithmetic-shifting right extends the field's sign, which gives
     * negative y values back.
     */
    public static int y(long pos) { return (int) (pos << 52 >> 52); }
    public static int z(long pos) { return (int) (pos << 26 >> 38); }

    /** The neighbouring block across face {@code axis} (an index into the six faces). Pure. */
    public static long face(long pos, int axis) {
        int[] offset = FACES[axis];

        return pack(x(pos) + offset[0], y(pos) + offset[1], z(pos) + offset[2]);
    }

    /** The crown leaves that are cut off: those farther than {@code reach} steps from wood, walking
     *  only through the crown's leaves. A leaf next to a block in {@code changed} is 1 step away; a
     *  neighbour in {@code outside} with distance below {@code reach} counts as that distance plus one. */
    public static Set<Long> cutOff(Set<Long> leaves, Set<Long> changed, Map<Long, Integer> outside, int reach) {
        Map<Long, Integer> dist = new HashMap<>();
        Deque<Long> queue = new ArrayDeque<>();

        for (long pos : leaves) {
            int distance = Integer.MAX_VALUE;

            for (int axis = 0; axis < FACES.length; axis++) {
                long neighbour = face(pos, axis);

                // A changed neighbour is the nearest a leaf can be, so no other face needs
                // checking.
                if (changed.contains(neighbour)) { distance = 1; break; }

                Integer out = outside.get(neighbour);

                // Outside neighbours at or beyond reach cannot bring a leaf within reach, so they
                // are skipped.
                if (out != null && out < reach) distance = Math.min(distance, out + 1);
            }

            // Every leaf starts with its best seed distance, and only those within reach are
            // queued. The walk below only lowers distances.
            if (distance <= reach) { dist.put(pos, distance); queue.add(pos); }
        }

        while (!queue.isEmpty()) {
            long pos = queue.poll();

            int next = dist.get(pos);

            if (next >= reach) continue; // leaves at reach spread no further

            for (int axis = 0; axis < FACES.length; axis++) {
                long neighbour = face(pos, axis);

                // A leaf is queued again whenever a shorter path is found, so seeds with mixed
                // distances still settle at their shortest distance.
                if (leaves.contains(neighbour) && dist.getOrDefault(neighbour, Integer.MAX_VALUE) > next + 1) {
                    dist.put(neighbour, next + 1);
                    queue.add(neighbour);
                }
            }
        }

        Set<Long> pruned = new HashSet<>(leaves);
        // What is left is every leaf that no seed reached within reach steps. Empty leaves give an
        // empty result.
        pruned.removeAll(dist.keySet());
        return pruned;
    }
}
