package no.garnera.ultimateskyblock.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.network.AccessibilityPayload;

/**
 * A player's asked-for accommodations: reduced flashes and a timing-assist multiplier.
 * Payloads deposited with {@link #later} are applied at the end of the next server tick
 * and read back through {@link #reduceFlashes} and {@link #assist}.
 */
public final class Accessibility {
    /**
     * Concurrent maps because payloads may be deposited off the server thread while the tick
     * handler reads them.
     */
    private static final Map<UUID, AccessibilityPayload> ASKED = new ConcurrentHashMap<>();
    private static final Map<UUID, AccessibilityPayload> PENDING = new ConcurrentHashMap<>();

    private Accessibility() {}

    public static void register() {
        // Both maps are dropped on leave so a later login starts from the defaults.
        Leaving.register("accessibility", player -> {
            ASKED.remove(player.getUUID());
            PENDING.remove(player.getUUID());
        });
        // Apply deposited payloads for players still online.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING.isEmpty()) return;
            for (var entry : PENDING.entrySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) set(player, entry.getValue());
                // The two-argument remove keeps a payload that replaced this one during the loop;
                // it is applied on the next tick.
                PENDING.remove(entry.getKey(), entry.getValue());
            }
        });
    }

    /** Queue a payload, applied at the end of the server tick. */
    public static void later(ServerPlayer player, AccessibilityPayload payload) {
        PENDING.put(player.getUUID(), payload);
    }

    /** Store a player's choices. Choosing only the defaults removes the stored record. */
    public static void set(ServerPlayer player, AccessibilityPayload payload) {
        double assist = payload.timingAssist();
        // Negating the comparison also catches NaN, which fails every comparison.
        if (!(assist >= 1.0) || Double.isInfinite(assist)) assist = 1.0; // below 1, NaN or infinite falls back to the baseline
        AccessibilityPayload clean = new AccessibilityPayload(payload.reduceFlashes(), assist);
        // A player left at the defaults holds no entry, so the map only holds players who asked
        // for something.
        if (!clean.reduceFlashes() && clean.timingAssist() == 1.0) ASKED.remove(player.getUUID());
        else ASKED.put(player.getUUID(), clean);
    }

    public static boolean reduceFlashes(ServerPlayer player) {
        AccessibilityPayload asked = ASKED.get(player.getUUID());
        return asked != null && asked.reduceFlashes();
    }

    /** Timing assist multiplier; players who never asked get the baseline 1.0. */
    public static double assist(ServerPlayer player) {
        AccessibilityPayload asked = ASKED.get(player.getUUID());
        return asked == null ? 1.0 : asked.timingAssist();
    }
}
