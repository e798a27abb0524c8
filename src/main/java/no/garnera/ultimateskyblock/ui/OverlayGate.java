package no.garnera.ultimateskyblock.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Rate floor for non-urgent overlay copy: at most one line per 20 ticks per player. Urgent
 *  lines bypass {@link #allow} and send directly. **/
public final class OverlayGate {
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    /** True when {@code player} may show non-urgent copy at {@code nowTick}, and records it. **/
    public boolean allow(long nowTick, UUID player) {
        Long previous = last.get(player);
        // If time went backwards (nowTick < previous), the line is allowed and the stamp is reset
        // instead of blocking.
        if (previous != null && nowTick >= previous && nowTick - previous < 20L) return false;
        // Only allowed lines update the stamp. For example, lines at 100, 110 and 120: 100 passes,
        // 110 is refused, and 120 passes.
        last.put(player, nowTick);
        return true;
    }

    /** Drop a player's floor state. **/
    public void forget(UUID player) {
        last.remove(player);
    }
}
