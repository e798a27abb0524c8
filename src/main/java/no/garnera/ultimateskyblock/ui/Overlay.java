package no.garnera.ultimateskyblock.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;

import org.jspecify.annotations.Nullable;

/** Action-bar surface for guidance lines. {@link #send} drops lines the per-player floor
 *  refuses, {@link #sendQueued} waits behind the floor in a short per-player FIFO, and
 *  {@link #sendTimed} bypasses the floor. **/
public final class Overlay {
    private static final OverlayGate GATE = new OverlayGate();
    private static final OverlayQueue<Component> QUEUE = new OverlayQueue<>(GATE);
    /** UUID-keyed, so no ServerPlayer is pinned across logins. Independent of the queue, so
     *  lines sent through {@link #sendTimed} are recorded here too. **/
    private static final Map<UUID, Component> LAST = new ConcurrentHashMap<>();

    private Overlay() {}

    public static void register() {
        // Player departure clears both the queue and LAST, so neither map grows with players who
        // have left.
        Leaving.register("overlay", player -> forget(player.getUUID()));
        // Drain waiting lines as the gate frees up. waiting() returns a copy; players no longer
        // online are forgotten.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // Skip the timer entirely when nothing waits.
            if (QUEUE.isEmpty()) return;
            try (Perf.Timer t = Perf.time("overlay.queue")) {
                for (UUID id : QUEUE.waiting()) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    // A logged-out player's lines are dropped rather than held for a later login.
                    if (player == null) { QUEUE.forget(id); continue; }
                    // Game time comes from the player's own level, so the same per-player clock is
                    // used as send and sendQueued.
                    Component line = QUEUE.next(player.level().getGameTime(), id);
                    if (line != null) {
                        player.sendOverlayMessage(line);
                        LAST.put(id, line);
                    }
                }
            }
        });
    }

    /** Drop a player's last line and pending queue. Also wired to the
     *  {@link no.garnera.ultimateskyblock.core.Leaving} boundary above. **/
    public static void forget(UUID player) {
        QUEUE.forget(player);
        LAST.remove(player);
    }

    /** True = sent, false = refused by the floor. Never queues. **/
    public static boolean send(ServerPlayer player, Component line) {
        // Passing the floor also records the tick, so a successful send starts a new 20-tick
        // window.
        if (!GATE.allow(player.level().getGameTime(), player.getUUID())) return false;
        player.sendOverlayMessage(line);
        LAST.put(player.getUUID(), line);
        return true;
    }

    /** Bypasses the floor entirely. **/
    public static void sendTimed(ServerPlayer player, Component line) {
        // Does not touch the gate, so a timed line neither waits nor delays the next gated line.
        player.sendOverlayMessage(line);
        LAST.put(player.getUUID(), line);
    }

    /** The last line sent to this player, or null. **/
    public static @Nullable Component last(UUID player) {
        return LAST.get(player);
    }

    /** Deliver now when the floor allows and nothing waits, else queue behind it. **/
    public static void sendQueued(ServerPlayer player, Component line) {
        Component now = QUEUE.offer(player.level().getGameTime(), player.getUUID(), line);
        if (now != null) {
            player.sendOverlayMessage(now);
            LAST.put(player.getUUID(), now);
        }
    }
}
