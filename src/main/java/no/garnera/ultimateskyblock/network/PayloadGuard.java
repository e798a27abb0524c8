package no.garnera.ultimateskyblock.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Leaving;

/**
 * Server-side rate limiting for client payloads: the handlers enforce a per-player cooldown per key.
 * Entries drop on disconnect via the leaving channel.
 */
public final class PayloadGuard {

    /**
     * Keyed by player UUID, a bar, then the action key, holding the server tick of the last
     * accepted action.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private PayloadGuard() {
    }

    public static void register() {
        // Without this, entries for players who left would stay in the map.
        Leaving.register("payload_guard", p -> forget(p.getUUID()));
    }

    /**
     * @return {@code true} when {@code player} may act again on {@code key}: at least {@code minTicks}
     *         have passed since the last accepted action (and the action is recorded).
     */
    public static boolean allow(ServerPlayer player, String key, int minTicks) {
        // Measured in server ticks, so the cooldown follows server time, not wall time.
        long now = player.level().getServer().getTickCount();
        String k = player.getUUID() + "|" + key;
        Long last = LAST.get(k);
        // Rejected attempts do not reset the timer. With minTicks 20 and last at tick 100, tick
        // 119 is refused and tick 120 is allowed.
        if (last != null && now - last < minTicks) return false;
        LAST.put(k, now);
        return true;
    }

    public static void forget(UUID player) {
        // Matches by UUID prefix, which removes every key for this player.
        LAST.keySet().removeIf(k -> k.startsWith(player.toString()));
    }
}
