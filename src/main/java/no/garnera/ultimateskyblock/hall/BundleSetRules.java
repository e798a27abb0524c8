package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Which bundles a room runs: a drawn set from the room's pool, or its classic bundle list.
 */
public final class BundleSetRules {
    /**
     * Bundle left out of the classic list while bundles are off.
     */
    private static final String CHARTED = "charted";

    private BundleSetRules() {
    }

    /**
     * Draws up to {@code count} ids from the pool, returned in the pool's order.
     */
    public static List<String> draw(long seed, int run, List<String> pool, int count) {
        List<String> order = new ArrayList<>(pool);
        // The run is multiplied by an odd constant so that neighbouring runs shuffle very
        // differently; the same seed and run always give the same draw.
        Collections.shuffle(order, new Random(seed ^ (run * -7046029254386353131L)));
        // The count is clamped to between 0 and the pool size, so a negative or oversized count is
        // allowed.
        Set<String> on = Set.copyOf(order.subList(0, Math.max(0, Math.min(count, order.size()))));
        List<String> set = new ArrayList<>();
        for (String id : pool) {
            if (on.contains(id)) {
                set.add(id);
            }
        }
        return set;
    }

    /**
     * The active bundle ids for a room, in the order the room shows them.
     */
    public static List<String> active(HallData.Room room, List<String> drawn, boolean configured, Set<String> gated) {
        // Falls back to the classic list when sets are off, never drawn, or the room has neither
        // fixed nor pool bundles.
        if (!configured || drawn == null || (room.fixed().isEmpty() && room.pool().isEmpty())) {
            // Classic list: skip excluded ids, and the charted and moon bundles while bundles are off.
            List<String> classic = new ArrayList<>();
            for (String id : room.bundles()) {
                // These ids are only shown while bundles are configured on.
                boolean ungated = id.equals(CHARTED) || id.equals(room.moon());
                if (!gated.contains(id) && (configured || !ungated)) {
                    classic.add(id);
                }
            }
            return classic;
        }
        List<String> active = new ArrayList<>(room.fixed());
        for (String id : room.pool()) {
            if (drawn.contains(id)) {
                active.add(id);
            }
        }
        // The moon bundle, when the room has one, always comes last.
        if (!room.moon().isEmpty()) {
            active.add(room.moon());
        }
        return active;
    }
}
