package no.garnera.ultimateskyblock.lore;

import org.jspecify.annotations.Nullable;

/** Placement decisions that need no world. */
public final class RemainsRules {
    /** Upper bound on the write volume queued for one placement. */
    public static final int WRITE_CAP = 4096;

    private RemainsRules() {
    }

    /** Site key from the dimension and chunk position. */
    public static String key(String dimension, int chunkX, int chunkZ) {
        // Dimension "minecraft:overworld" with chunk 3, -2 gives "minecraft:overworld:3,-2".
        return dimension + ":" + chunkX + "," + chunkZ;
    }


    /** Whether a squared horizontal distance lies within the radius. */
    public static boolean reveal(double horizontalDistanceSq, int radius) {
        // The radius is widened to double before squaring so large radii cannot overflow int.
        return horizontalDistanceSq <= (double) radius * radius;
    }

    /**
     * Find where a rectangular footprint can stand on free cells, or null when it fits nowhere.
     */
    public static int @Nullable [] fit(boolean[][] free, int width, int depth) {
        // Scans x first, then z, so the first fit found has the lowest x, then lowest z.
        for (int x = 0; x + width <= free.length; x++) {
            for (int z = 0; z + depth <= free[x].length; z++) {
                if (patch(free, x, z, width, depth)) {
                    return new int[]{x, z};
                }
            }
        }
        return null;
    }

    private static boolean patch(boolean[][] free, int x0, int z0, int width, int depth) {
        for (int x = x0; x < x0 + width; x++) {
            // Guards ragged rows shorter than the first.
            if (z0 + depth > free[x].length) {
                return false;
            }
            for (int z = z0; z < z0 + depth; z++) {
                if (!free[x][z]) {
                    return false;
                }
            }
        }
        return true;
    }
}
