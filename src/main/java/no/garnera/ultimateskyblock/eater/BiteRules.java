package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Eater's bite rules: what it may eat, in what order, and which cells
 * a lantern wards.
 */
public final class BiteRules {

    /** What a cell holds. */
    public enum Kind {
        DECK, STANDING, LANTERN, CONTAINER, ENDER_CHEST, BED, ANCHOR, LECTERN, BELL,
        /** A block a bell hangs from; eating it would drop the bell. */
        BELL_SUPPORT,
        /** Outside the arena or in an unloaded chunk. */
        OUTSIDE
    }

    private BiteRules() {
    }

    /** The deck, the standing blocks and the lanterns can be eaten; the rest cannot. */
    public static boolean edible(Kind kind) {
        return switch (kind) {
            case DECK, STANDING, LANTERN -> true;
            // Listing every constant keeps the switch exhaustive, so a new Kind fails to compile
            // until it is placed.
            case CONTAINER, ENDER_CHEST, BED, ANCHOR, LECTERN, BELL, BELL_SUPPORT, OUTSIDE -> false;
        };
    }

    /** Top cells first. */
    public static List<int[]> order(List<int[]> cells) {
        List<int[]> out = new ArrayList<>(cells);
        // Sorts by index 1, the y of {x, y, z} cells; List.sort is stable, so equal heights keep
        // their input order.
        out.sort(Comparator.<int[]>comparingInt(c -> c[1]).reversed());
        return out;
    }

    /** True when a lantern within {@code line} blocks wards this spot. */
    public static boolean warded(int x, int z, List<int[]> lanterns, int line) {
        // Squared distances in long avoid the square root and overflow; the ward is a circle, and
        // a lantern exactly line away still wards.
        long limit = (long) line * line;
        for (int[] lantern : lanterns) {
            long dx = x - lantern[0];
            long dz = z - lantern[1];
            if (dx * dx + dz * dz <= limit) {
                return true;
            }
        }
        return false;
    }

    /** The unwarded deck cells nearest to {@code near}, ties broken by x then z. */
    public static List<int[]> cluster(List<int[]> deck, int[] near, int count, List<int[]> lanterns, int line) {
        List<int[]> free = new ArrayList<>();
        for (int[] cell : deck) {
            if (!warded(cell[0], cell[1], lanterns, line)) {
                free.add(cell);
            }
        }
        free.sort(Comparator
                .comparingLong((int[] cell) -> sq(cell[0] - near[0], cell[1] - near[1]))
                .thenComparingInt(cell -> cell[0]).thenComparingInt(cell -> cell[1]));
        // Copies the sublist so the result does not depend on the sorted working list.
        return new ArrayList<>(free.subList(0, Math.min(count, free.size())));
    }

    /**
     * The unwarded deck cells nearest the deck's edge, ties broken by x then z.
     */
    public static List<int[]> dragRing(List<int[]> deck,
                                      int minX, int minZ, int maxX, int maxZ,
                                      int count, List<int[]> lanterns, int line) {
        List<int[]> free = new ArrayList<>();
        for (int[] cell : deck) {
            if (!warded(cell[0], cell[1], lanterns, line)) {
                free.add(cell);
            }
        }
        free.sort(Comparator
                .comparingInt((int[] cell) -> Math.min(
                        Math.min(cell[0] - minX, maxX - cell[0]),
                        Math.min(cell[1] - minZ, maxZ - cell[1])))
                .thenComparingInt(cell -> cell[0]).thenComparingInt(cell -> cell[1]));
        return new ArrayList<>(free.subList(0, Math.min(count, free.size())));
    }

    /** Splits {@code total} into batches of at most {@code maxPerJob} (at least 1). */
    public static List<Integer> batches(int total, int maxPerJob) {
        List<Integer> out = new ArrayList<>();
        // A zero or negative size is treated as 1 so the loop always ends.
        int step = Math.max(1, maxPerJob);
        // A total of 0 or less gives an empty list.
        for (int left = total; left > 0; left -= step) {
            out.add(Math.min(step, left));
        }
        return out;
    }

    private static long sq(int dx, int dz) {
        return (long) dx * dx + (long) dz * dz;
    }

}
