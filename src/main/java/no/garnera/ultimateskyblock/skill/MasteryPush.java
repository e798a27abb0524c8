package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Coalesces mastery pushes: players marked dirty are sent at most once per interval, so steady
 * small gains do not cause one packet each.
 */
public final class MasteryPush {
    /** The minimum ticks between two throttled pushes to one player. */
    public static final long INTERVAL_TICKS = 20;

    /**
     * Concurrent collections allow marking from other threads while the tick thread reads them.
     */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    public void mark(UUID player) {
        dirty.add(player);
    }

    public boolean pending(UUID player) {
        return dirty.contains(player);
    }

    public boolean isEmpty() {
        return dirty.isEmpty();
    }

    /** The dirty players whose interval has elapsed; they are cleared and their interval restarts. */
    public List<UUID> due(long now) {
        List<UUID> out = new ArrayList<>();
        for (UUID id : dirty) {
            Long before = last.get(id);
            // A missing last send or a backward clock counts as due; otherwise e.g. a send at tick
            // 100 is next due at tick 120.
            if (before == null || now < before || now - before >= INTERVAL_TICKS) out.add(id);
        }
        // Removal happens in a second pass so the dirty set is not changed while it is being read.
        for (UUID id : out) {
            dirty.remove(id);
            last.put(id, now);
        }
        return out;
    }

    /** An immediate push: restarts the interval and clears any pending one. */
    public void sentNow(UUID player, long now) {
        // Clearing dirty stops an immediate send from being followed by a redundant throttled one.
        dirty.remove(player);
        last.put(player, now);
    }

    /** Forgets one player. */
    public void forget(UUID player) {
        dirty.remove(player);
        last.remove(player);
    }

    public void clear() {
        dirty.clear();
        last.clear();
    }
}
