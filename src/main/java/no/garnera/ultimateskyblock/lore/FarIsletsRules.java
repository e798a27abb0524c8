package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The far-islet ring, stripped of Minecraft: the kind list per ring and the layout, jittered
 * points derived from the world seed, so the same seed always gives the same ring.
 */
public final class FarIsletsRules {
    public static final int JITTER = 60;
    public static final int APART = 64;
    private static final int TRIES = 6; // outward pushes before a point is kept regardless of spacing

    private static final List<List<String>> RINGS = List.of(
            List.of("beacon_drift", "last_orchard", "the_keel"),
            List.of("hollow_court", "sculk_reach", "the_keel", "last_orchard"),
            List.of("the_stair", "sculk_reach", "hollow_court", "beacon_drift", "the_keel"));

    private FarIsletsRules() { }

    /** The kinds in {@code ring} (1-3); empty outside that range. */
    public static List<String> kinds(int ring) {
        return ring < 1 || ring > RINGS.size() ? List.of() : RINGS.get(ring - 1);
    }

    /**
     * The kind for the {@code index}-th islet in {@code ring}. Wraps when more islets than kinds
     * are asked for; empty string outside the rings.
     */
    public static String kindAt(int ring, int index) {
        List<String> kinds = kinds(ring);
        return kinds.isEmpty() ? "" : kinds.get(Math.floorMod(index, kinds.size()));
    }

    /**
     * Jittered points around (centreX, centreZ), {@code count} of them on a ring of
     * {@code radius}, each pushed outward {@value #APART} blocks at a time until it sits
     * {@value #APART} blocks from every point already placed, or the tries run out.
     */
    public static List<int[]> layout(long worldSeed, int ring, int count, int radius,
                                     int centreX, int centreZ) {
        // The seed is mixed with the ring number, so each ring of one world draws its own angles
        // and jitter.
        Random rng = new Random(worldSeed * -7046029254386353131L + ring * 7919L);
        double first = rng.nextDouble() * Math.PI * 2;
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Points are spread evenly from a random start angle. With count 4 they sit 90 degrees
            // apart, and max(1, ...) guards against a count of zero.
            double angle = first + Math.PI * 2 * i / Math.max(1, count);
            double r = radius;
            int x = 0, z = 0;
            // One jitter per islet, drawn in islet order, so the layout stays a pure function
            // of the world seed
            int dx = rng.nextInt(JITTER * 2 + 1) - JITTER;
            int dz = rng.nextInt(JITTER * 2 + 1) - JITTER;
            // A loop of TRIES + 1 runs allows up to 6 pushes. After the last run the point is
            // kept, whether it is spaced or not.
            for (int attempt = 0; attempt <= TRIES; attempt++) {
                x = centreX + (int) Math.round(Math.cos(angle) * r) + dx;
                z = centreZ + (int) Math.round(Math.sin(angle) * r) + dz;
                if (apart(out, x, z)) break;
                r += APART; // the jitter is kept; only the radius grows
            }
            out.add(new int[]{ x, z });
        }
        return out;
    }

    private static boolean apart(List<int[]> placed, int x, int z) {
        for (int[] p : placed) if (Math.hypot(p[0] - x, p[1] - z) < APART) return false;
        return true;
    }

    /** The islet key — dimension + chunk, like remains'. */
    public static String key(String dimension, int x, int z) {
        // Flooring by 16 maps negative coordinates to the right chunk, so x = -1 falls in chunk
        // -1.
        return RemainsRules.key(dimension, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
    }

    /** Onto the islet: within six blocks of its landing point. */
    public static boolean standing(double blocksFromLanding) {
        return blocksFromLanding <= 6;
    }
}
