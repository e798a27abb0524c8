package no.garnera.ultimateskyblock.hall;

import java.util.Optional;
import java.util.function.Predicate;

/** Where the offering hall stands: the first free site found by trying
 *  the four directions around the island, ring by ring outwards. The
 *  footprint is the hall's plan plus a margin, turned with the site's
 *  direction. */
public final class HallSiteRules {
    public static final int WIDTH = 33;
    public static final int DEPTH = 25;
    /** The vertical span checked for air, relative to the floor. */
    public static final int FLOOR_FROM = -7;
    /**
     * FLOOR_FROM and ROOF_TO are both inclusive, giving 25 layers checked per column.
     */
    public static final int ROOF_TO = 17;
    private static final int MARGIN = 2;
    private static final int RINGS = 6;
    private static final int RING_STEP = 16;

    public record Box(int minX, int minZ, int maxX, int maxZ) {
    }

    public record Site(int cx, int cz, int dir) {
    }

    /** Air probe at a world position. */
    @FunctionalInterface
    public interface AirAt {
        boolean air(int x, int y, int z);
    }

    private HallSiteRules() {
    }

    /** The first free site, starting from a seed-chosen direction, or
     *  empty when every candidate is taken. */
    public static Optional<Site> site(int islandX, int islandZ, long seed, int distance,
                                      Predicate<Box> free) {
        // floorMod keeps the start direction in 0..3 for negative seeds as well.
        int start = (int) Math.floorMod(seed, 4L);
        for (int ring = 0; ring < RINGS; ring++) {
            for (int k = 0; k < 4; k++) {
                int dir = (start + k) % 4;
                // Each ring moves every candidate 16 blocks further out: with distance 40, rings
                // sit at 40, 56, ... 120.
                int d = distance + ring * RING_STEP;
                // Directions: 0 is -Z, 1 is +X, 2 is +Z, 3 is -X from the island.
                int cx = islandX + (dir == 1 ? d : dir == 3 ? -d : 0);
                int cz = islandZ + (dir == 0 ? -d : dir == 2 ? d : 0);
                Site site = new Site(cx, cz, dir);
                if (free.test(footprint(site))) {
                    return Optional.of(site);
                }
            }
        }
        return Optional.empty();
    }

    /** A box is clear when every block in it, across the vertical span
     *  around the floor, is air. */
    public static boolean clear(Box box, int floorY, AirAt air) {
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = floorY + FLOOR_FROM; y <= floorY + ROOF_TO; y++) {
                    // Stops at the first solid block, so a blocked box costs far fewer probes than
                    // a clear one.
                    if (!air.air(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static Box footprint(Site site) {
        boolean turned = site.dir() % 2 == 1;
        // Odd directions lie on the X axis and swap width and depth. For dir 0: halfX 33/2+2 = 18,
        // halfZ 25/2+2 = 14, a 37 by 29 box.
        int halfX = (turned ? DEPTH : WIDTH) / 2 + MARGIN;
        int halfZ = (turned ? WIDTH : DEPTH) / 2 + MARGIN;
        return new Box(site.cx() - halfX, site.cz() - halfZ, site.cx() + halfX,
                site.cz() + halfZ);
    }

    /** Quarter turns for a site direction: the direction itself. */
    public static int turns(int dir) {
        return dir;
    }

    /** A relative point rotated by quarter turns, each taking
     *  (x, z) to (-z, x). */
    public static int[] rotate(int dx, int dz, int turns) {
        int x = dx;
        int z = dz;
        // floorMod makes negative turns work: -1 acts as 3 quarter turns.
        for (int i = 0; i < Math.floorMod(turns, 4); i++) {
            int nx = -z;
            int nz = x;
            x = nx;
            z = nz;
        }
        return new int[]{x, z};
    }
}
