package no.garnera.ultimateskyblock.callback;

import org.jspecify.annotations.Nullable;

/**
 * Pure rules for islet signals: which kit a placement asks for, when an
 * ambient chunk is due again, which chunk a site id names, and the ranges at
 * which a light is seen or counts as home.
 */
public final class IsletSignalRules {

    /** Ticks over which per-player scans are spread. */
    public static final int PERIOD = 20;

    /** Block distance within which an islet's light is seen. */
    public static final int LIGHT_SEEN_BLOCKS = 128;

    /** Block radius around home. */
    public static final int HOME_BLOCKS = 48;

    /** Which climate a signal needs for its kit. */
    public enum Kit {
        SURFACE,
        CAVE,
        NETHER
    }

    private IsletSignalRules() {
    }

    /** The kit a signal of this placement asks for. */
    public static Kit kit(String placement) {
        return switch (placement) {
            case "cave" -> Kit.CAVE;
            // Floating placements use the nether kit.
            case "nether", "floating" -> Kit.NETHER;
            default -> Kit.SURFACE;
        };
    }

    /** A kit is needed when there is neither a signal nor a standing kit. */
    public static boolean needsKit(boolean signalled, boolean kitStands) {
        return !signalled && !kitStands;
    }

    /**
     * An ambient chunk's next settle tick: {@code minTicks} on, plus a share of
     * the span up to {@code maxTicks} picked by the roll. The roll is clamped,
     * so the tick never passes the ceiling and never lands in the past.
     */
    public static long nextAmbient(long now, double roll, int minTicks, int maxTicks) {
        long span = (long) Math.max(minTicks, maxTicks) - minTicks;
        // Roll is clamped to [0, 1] and the span to at least 0: min 100, max 300, roll 0.5 gives
        // now + 200. A max below min yields exactly now + min.
        long extra = Math.min(span, (long) Math.ceil(Math.max(0.0, Math.min(1.0, roll)) * span));
        return now + minTicks + extra;
    }

    /** True once a chunk's ambient-settle tick has come due. */
    public static boolean ambientDue(long now, long next) {
        return now >= next;
    }

    /** The chunk x and z a site id ends with ({@code ...:x,z}), or null for anything else. */
    public static int @Nullable [] chunkOf(String id) {
        int colon = id.lastIndexOf(':');
        int comma = id.lastIndexOf(',');
        // Uses the last colon and last comma, so a dimension id holding colons still parses; a
        // comma before the colon is rejected.
        if (colon < 0 || comma < colon) {
            return null;
        }
        try {
            return new int[] {
                Integer.parseInt(id.substring(colon + 1, comma)),
                Integer.parseInt(id.substring(comma + 1))};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Whether a light at this horizontal distance is seen. */
    public static boolean lightSeen(double distance) {
        return distance <= LIGHT_SEEN_BLOCKS;
    }

    /** Whether this offset falls within home's range. */
    public static boolean onHome(double dx, double dz) {
        return dx * dx + dz * dz <= (double) HOME_BLOCKS * HOME_BLOCKS;
    }

    /**
     * Spread per-player scans across ticks: each player is scanned on 1 of
     * {@link #PERIOD} ticks based on their id.
     */
    public static boolean due(int playerId, int serverTick) {
        // floorMod keeps negative ids and ticks in 0..19, so each player is scanned exactly once
        // every 20 ticks.
        return Math.floorMod(playerId, PERIOD) == Math.floorMod(serverTick, PERIOD);
    }
}
