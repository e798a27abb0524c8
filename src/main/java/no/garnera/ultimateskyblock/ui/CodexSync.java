package no.garnera.ultimateskyblock.ui;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.network.CodexPayload;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Pushes team coverage to connected clients when it changes. A cheap signature is checked every {@link #CHECK_TICKS} ticks and compared with the last one sent to each player; players get the current snapshot on join.
 */
public final class CodexSync {
    /** Change-check period in ticks. */
    public static final int CHECK_TICKS = 20;

    /**
     * Holds the last signature sent to each player. Entries are removed on leave, so a rejoin
     * always resends.
     */
    private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();

    private CodexSync() {}

    public static void forget(UUID player) {
        SENT.remove(player);
    }

    /** Join push, leave cleanup and the periodic change check. */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(
                () -> send(handler.player, server)));
        Leaving.register("codex_sync", player -> forget(player.getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % CHECK_TICKS == 0 && SkyblockState.isSkyblock(server))
                try (Perf.Timer ignored = Perf.time("codex.sync")) { check(server); }
        });
    }

    /**
     * Checks for a crossed milestone; crossing the lowest configured stage nudges every online player with a hint. Returns the stage crossed, or -1.
     */
    public static int milestone(MinecraftServer server, int before, int after, int total) {
        int hit = CodexMilestones.crossed(before, after, total,
                CodexMilestones.configured());
        // Only the LOWEST configured stage triggers the hint; a player who configured 10/40/90 must not trip it at 40%.
        if (hit >= 0 && hit == CodexMilestones.firstConfigured())
            for (ServerPlayer player : server.getPlayerList().getPlayers())
                Hints.on(player, "codex_25");
        return hit;
    }

    static long signature(MinecraftServer server) {
        // 100003: both are small counts, so the weights only need to keep the sum injective-ish.
        return TeamState.get(server).distinct("codex").size() * 100003L
                + LoreState.peek(server).data().atoms().size();
    }

    static void check(MinecraftServer server) {
        long now = signature(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Long last = SENT.get(player.getUUID());
            // This compares unboxed longs; a player with no recorded signature always gets a send.
            if (last == null || last != now) send(player, server);
        }
    }

    public static CodexPayload payload(MinecraftServer server) {
        Set<String> atoms = LoreState.peek(server).data().atoms();
        List<String> lore = LoreIndex.shared().knownIds(atoms);
        return new CodexPayload(CodexBits.encode(TeamState.get(server).distinct("codex"),
                SourcesIndex.sortedItems()), lore);
    }

    public static void send(ServerPlayer player, MinecraftServer server) {
        // canSend: only clients that accept the payload get it.
        if (!SkyblockState.isSkyblock(server) || !ServerPlayNetworking.canSend(player, CodexPayload.TYPE)) return;
        // The signature is recorded before sending. A changed signature between checks just
        // triggers one more send next period.
        SENT.put(player.getUUID(), signature(server));
        ServerPlayNetworking.send(player, payload(server));
    }
}
