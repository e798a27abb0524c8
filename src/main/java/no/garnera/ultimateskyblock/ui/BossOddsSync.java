/*
 * Sends each player their BossOdds snapshot over the network, at most once per GAP_TICKS. A boss
 * event marks its contributors as pending. send() tries at once and queues the player only when
 * throttled, and flush retries every pending player until each one is sent, skipped or gone
 * offline. Leaving and server shutdown clear all per-player maps. opened logs an entry view to
 * telemetry at most once per OPENED_TICKS for each player and boss.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.network.BossOddsPayload;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class BossOddsSync {

    /**
     * Minimum spacing between sends to one player: 20 ticks, one second at the normal tick rate.
     */
    static final long GAP_TICKS = 20;

    /**
     * Server tick of each player's last send.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /**
     * Players still owed a send, drained by flush.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private BossOddsSync() {}

    public static void register() {
        // Contributors are only queued here; the actual send happens in flush under the same
        // throttle.
        Bosses.listen((level, def, state, contributors) ->
                contributors.forEach(player -> PENDING.add(player.getUUID())));
        Leaving.register("boss_odds", player -> {
            LAST.remove(player.getUUID());
            PENDING.remove(player.getUUID());
            // OPENED keys are "uuid/bossId", so the trailing slash limits the prefix match to this
            // player's keys.
            OPENED.keySet().removeIf(k -> k.startsWith(player.getUUID() + "/"));
        });
        ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> { LAST.clear(); PENDING.clear(); OPENED.clear(); });
    }

    static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        try (var run = Perf.time("bossbars.tick")) {
            // Iterates a snapshot so the set can be changed while looping.
            for (UUID id : List.copyOf(PENDING)) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Offline players and those sent or skipped leave the queue; only a throttled
                // player stays for the next flush.
                if (player == null || attempt(player) != Result.WAIT) PENDING.remove(id);
            }
        }
    }

    private enum Result { SENT, WAIT, SKIP }

    private static Result attempt(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server)
                || !ServerPlayNetworking.canSend(player, BossOddsPayload.TYPE)) {
            return Result.SKIP;
        }
        long now = server.getTickCount();
        Long last = LAST.get(player.getUUID());
        // The now >= last check treats a tick counter that went backwards as a fresh window. With
        // last = 100, a call at 115 waits and a call at 120 sends.
        if (last != null && now >= last && now - last < GAP_TICKS) return Result.WAIT;
        // The time is recorded before building and sending, so a second call in the same tick is
        // throttled.
        LAST.put(player.getUUID(), now);
        ServerPlayNetworking.send(player, new BossOddsPayload(BossOdds.of(player)));
        return Result.SENT;
    }

    public static void send(ServerPlayer player) {
        // Too soon after the last send: queue it for the next flush.
        if (attempt(player) == Result.WAIT) PENDING.add(player.getUUID());
    }

    private static final Map<String, Long> OPENED = new ConcurrentHashMap<>();

    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    static final long OPENED_TICKS = 1_200;

    public static void opened(ServerPlayer player, String bossId) {
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server) || Bosses.def(bossId).isEmpty()) return;
        // The hint deed is recorded on every open; only the telemetry note is throttled.
        Hints.deed(player, "boss_entry_viewed");
        long now = server.getTickCount();
        Long last = OPENED.get(player.getUUID() + "/" + bossId);
        if (last == null || now < last || now - last >= OPENED_TICKS) {
            OPENED.put(player.getUUID() + "/" + bossId, now);
            Telemetry.note(server, "ui_boss_entry", bossId, player);
        }
    }
}
