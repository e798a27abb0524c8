package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.List;

/**
 * What the eaten islet works out, with no server in it.
 */
public final class EatenRules {
    /** Number of compass bearings used for placement. */
    public static final int BEARINGS = 16;

    /** Dawns after the answer when the letter is posted regardless. */
    public static final int LETTER_DAWNS = 3;

    /** Days of 24000 ticks after the letter before it counts as unanswered. */
    public static final int UNANSWERED_DAYS = 2;

    private EatenRules() {
    }

    /**
     * The order the bearings are tried in, alternating outward from the one the crew is looking along and
     * ending with the opposite one.
     */
    public static List<Integer> bearings(int facing) {
        // facing ± step for steps 1 to 7, then the opposite bearing. For example, facing 3 gives
        // 3, 4, 2, 5, 1, …, 10, 12, 11: all 16 bearings, each once.
        List<Integer> out = new ArrayList<>(BEARINGS);
        // floorMod also accepts negative or large input. For example, -1 becomes 15.
        out.add(Math.floorMod(facing, BEARINGS));
        for (int step = 1; step < BEARINGS / 2; step++) {
            out.add(Math.floorMod(facing + step, BEARINGS));
            out.add(Math.floorMod(facing - step, BEARINGS));
        }
        out.add(Math.floorMod(facing + BEARINGS / 2, BEARINGS));
        return out;
    }

    /** Horizontal offset for a bearing, clockwise from north (negative z). */
    public static int[] offset(int bearing, int distance) {
        // Bearing 0 gives (0, -distance), which is north. Bearing 4 with distance 100 gives (100,
        // 0), which is east.
        double angle = 2.0 * Math.PI * bearing / BEARINGS;
        int x = (int) Math.round(Math.sin(angle) * distance);
        int z = (int) -Math.round(Math.cos(angle) * distance);
        return new int[]{x, z};
    }

    /** The bearing a yaw points along. */
    public static int bearingOfYaw(float yaw) {
        // floorMod keeps negative yaws in range, and rounding to thousandths of a degree steadies float
        // noise. Yaw 0 faces south, so 180 is added to measure clockwise from north.
        double clockwiseFromNorth = Math.floorMod(Math.round(yaw * 1000.0), 360000L) / 1000.0 + 180.0;
        // Yaw 0 gives 180, then 8 (south). Yaw -90 gives 270 + 180 = 450, then 20, then 4 (east).
        return Math.floorMod((int) Math.round(clockwiseFromNorth * BEARINGS / 360.0), BEARINGS);
    }

    /** Most common bearing the crew is facing. Empty counts as north rather than failing. */
    public static int facing(List<Integer> looks) {
        int[] counts = new int[BEARINGS];
        for (Integer look : looks) {
            counts[Math.floorMod(look, BEARINGS)]++;
        }
        // Ties go to the lowest bearing, since only a strictly greater count replaces the best.
        int best = 0;
        for (int bearing = 1; bearing < BEARINGS; bearing++) {
            if (counts[bearing] > counts[best]) {
                best = bearing;
            }
        }
        return best;
    }

    /** Layer heights bottom up, the order the slabs are taken. */
    public static List<Integer> layers(int minY, int maxY) {
        List<Integer> out = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            out.add(y);
        }
        return out;
    }

    /** Ticks between slabs, never zero. */
    public static long layerTicks(long total, int layers) {
        // Both the divisor and the result are clamped to at least 1, so a zero layer count or a
        // tiny total never yields 0.
        return Math.max(1L, total / Math.max(1, layers));
    }

    /** Whether enough dawns have passed since the answer to post the letter regardless. */
    public static boolean letterAnyway(int dawnsSinceAnswered) {
        return dawnsSinceAnswered >= LETTER_DAWNS;
    }

    /**
     * How many dawns have passed between two clock times, with dawn at tick 23000 of each 24000-tick day.
     */
    public static int dawnsSince(long from, long now) {
        // Shifting by 23000 puts each day boundary at dawn. For example, from 22000 to 23000
        // counts 1 dawn. A backwards clock gives 0, not a negative count.
        return (int) Math.max(0L, Math.floorDiv(now - EaterClock.DAWN, EaterClock.DAY) - Math.floorDiv(from - EaterClock.DAWN, EaterClock.DAY));
    }

    /** Horizontal distance from a point to a footprint, zero when it is inside it. */
    public static double apart(int minX, int minZ, int maxX, int maxZ, int x, int z) {
        // A point inside the footprint yields 0 on both axes. For a box from 0 to 6 and a point at
        // (10, 3), the result is 4.
        return Math.hypot(Math.max(Math.max(minX - x, x - maxX), 0), Math.max(Math.max(minZ - z, z - maxZ), 0));
    }

    /** Whether the note has gone unanswered long enough to say so. */
    public static boolean unanswered(long letterClock, long now) {
        // Measured in raw clock ticks. For example, 2 days means 48000 ticks after LETTER_AT.
        return now - letterClock >= UNANSWERED_DAYS * EaterClock.DAY;
    }
}
