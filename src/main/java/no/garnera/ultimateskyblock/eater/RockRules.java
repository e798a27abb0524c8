package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure geometry for the Rock: packed x/z cells, edge depths, grass cells, the sapling cell,
 * the fallback pile and chest counts.
 */
public final class RockRules {
    private RockRules() {}

    public static final long NONE = Long.MIN_VALUE;
    /** Edge ring is this many blocks deep. */
    public static final int EDGE_DEPTH = 3;
    /** Top layers are dirt; below that, stone. */
    public static final int DIRT_LAYERS = 2;
    /** Fallback pile is 5x5. */
    public static final int FALLBACK = 5;
    /** Slots in one ordinary chest. */
    public static final int CHEST = 27;

    /**
     * x fills the high 32 bits and z the low 32; masking z keeps a negative z from sign-extending
     * over x, so cell(-1, -1) and cell(0, -1) stay distinct.
     */
    public static long cell(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static int cellX(long cell) {
        // The arithmetic shift restores a negative x from the high half.
        return (int) (cell >> 32);
    }

    public static int cellZ(long cell) {
        return (int) (cell & 0xFFFFFFFFL);
    }

    /** Depth for a cell {@code edgeDistance} blocks in from the edge, clamped to 1..{@code rawHeadroom}. */
    public static int depth(int edgeDistance, int rawHeadroom) {
        // Cells on the outer ring get EDGE_DEPTH and each ring inward adds one: depth(2, 10) is 5,
        // while a headroom of 0 or less still yields 1.
        return Math.max(1, Math.min(rawHeadroom, EDGE_DEPTH + Math.max(0, edgeDistance)));
    }

    /** Integer distance from the bounds inward: 0 for the outermost ring. */
    public static int edgeDistance(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        // Negative when the cell lies outside the bounds; clamped to 0 so outside cells count as
        // the outer ring.
        int fromEdge = Math.min(Math.min(x - minX, maxX - x), Math.min(z - minZ, maxZ - z));
        return Math.max(0, fromEdge);
    }

    /** True for the top dirt layers; false for stone below. */
    public static boolean dirt(int layerFromTop) {
        return layerFromTop < DIRT_LAYERS;
    }

    /** Whether a cell is orthogonally adjacent to a surviving cell. */
    public static boolean touches(Set<Long> surviving, long cell) {
        int x = cellX(cell);
        int z = cellZ(cell);
        // Only the four orthogonal neighbours count; a diagonal contact does not make grass.
        return surviving.contains(cell(x + 1, z))
                || surviving.contains(cell(x - 1, z))
                || surviving.contains(cell(x, z + 1))
                || surviving.contains(cell(x, z - 1));
    }

    /** The grass set: eaten cells adjacent to surviving land. */
    public static Set<Long> grass(Set<Long> surviving, Set<Long> eaten) {
        // Keeps the iteration order of the eaten set.
        Set<Long> result = new LinkedHashSet<>();
        for (long cell : eaten) {
            if (touches(surviving, cell)) {
                result.add(cell);
            }
        }
        return result;
    }

    /**
     * Squared distance, enough for comparing and free of a square root.
     */
    private static double apart(long cell, int originX, int originZ) {
        double dx = cellX(cell) - originX;
        double dz = cellZ(cell) - originZ;
        return dx * dx + dz * dz;
    }

    /**
     * The cell nearest the origin x/z, ties broken by the lower packed value.
     * NONE when the set is empty.
     */
    public static long sapling(Set<Long> outside, int originX, int originZ) {
        long best = NONE;
        for (long cell : outside) {
            // The packed-value tie-break makes the pick independent of set iteration order.
            if (best == NONE
                    || apart(cell, originX, originZ) < apart(best, originX, originZ)
                    || (apart(cell, originX, originZ) == apart(best, originX, originZ) && cell < best)) {
                best = cell;
            }
        }
        return best;
    }

    /** The {@value #FALLBACK}x{@value #FALLBACK} pile centred on the origin. */
    public static Set<Long> fallback(int originX, int originZ) {
        Set<Long> cells = new LinkedHashSet<>();
        // Integer half of 5 is 2, so the pile spans origin-2..origin+2 on both axes.
        int half = FALLBACK / 2;
        for (int x = originX - half; x <= originX + half; x++) {
            for (int z = originZ - half; z <= originZ + half; z++) {
                cells.add(cell(x, z));
            }
        }
        return cells;
    }

    /** The neighbour of surviving land just outside the bounds that lies nearest the origin. */
    public static long edgeCell(Set<Long> surviving, int minX, int minZ, int maxX, int maxZ, int originX, int originZ) {
        Set<Long> outside = new LinkedHashSet<>();
        for (long cell : surviving) {
            int x = cellX(cell);
            int z = cellZ(cell);
            for (int[] dir : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + dir[0];
                int nz = z + dir[1];
                // Only neighbours beyond the bounds are collected; a surviving cell that lies
                // outside the bounds still adds the neighbours of its own that are out there.
                if (nx < minX || nx > maxX || nz < minZ || nz > maxZ) {
                    outside.add(cell(nx, nz));
                }
            }
        }
        // Returns NONE when no surviving cell has a neighbour outside the bounds, including when
        // surviving is empty.
        return sapling(outside, originX, originZ);
    }

    /** Chests needed for a stack total, rounded up. */
    public static int chests(int totalStacks) {
        // Ceiling division: 27 stacks give 1 chest, 28 give 2, 0 give 0.
        return (totalStacks + CHEST - 1) / CHEST;
    }

    /** The {@code n} cells nearest the origin, ties broken by packed value. */
    public static List<Long> nearest(Set<Long> cells, int originX, int originZ, int n) {
        List<Long> list = new ArrayList<>(cells);
        list.sort(Comparator.comparingDouble((Long c) -> apart(c, originX, originZ)).thenComparingLong(c -> c));
        // A negative n gives an empty list and an n above the size gives every cell; the copy is
        // unmodifiable.
        return List.copyOf(list.subList(0, Math.min(Math.max(0, n), list.size())));
    }
}
