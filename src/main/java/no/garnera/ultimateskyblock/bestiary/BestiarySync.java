/*
 * Pushes each player a snapshot of bestiary, crew, grudge, mark and echo data as a
 * BestiaryPayload. changed and changedAll add UUIDs to a shared set of marked players, and every
 * 40 ticks the tick handler sends to every marked player still online and then empties the set.
 * When there are rank-ups, changed also sends to the acting player at once, and send unmarks that
 * player so the next batch skips them. Nothing is sent unless the server is a skyblock world and
 * the client can receive the payload type.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.contract.Notices;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.network.BestiaryPayload;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class BestiarySync {
    /**
     * At the normal 20 ticks per second, this is one flush every two seconds.
     */
    private static final int BATCH_TICKS = 40;
    /**
     * Shared across all calls. It is emptied when the server stops, so marks never carry into the
     * next server run in the same process.
     */
    private static final Set<UUID> CHANGED = new HashSet<>();

    private BestiarySync() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // For example, a flush runs on tick 80 and tick 120 but is skipped on tick 81, and it
            // is also skipped when nothing is marked.
            if (server.getTickCount() % BATCH_TICKS != 0 || CHANGED.isEmpty()) return;
            // Iterates over a copy because send removes entries from the set, which would break
            // iteration over the live set.
            for (UUID id : List.copyOf(CHANGED)) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) send(player, List.of());
            }
            // Marked players who went offline are dropped here rather than kept for later.
            CHANGED.clear();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CHANGED.clear());
    }

    static void changed(ServerPlayer player, List<BestiaryPayload.RankUp> ups) {
        // Every online player is marked, not just the actor, because each payload carries
        // crewmates' ranks and shared hunt data.
        for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) {
            CHANGED.add(online.getUUID());
        }
        // The immediate send carries the rank-ups and unmarks the actor; later batch sends always
        // pass an empty list.
        if (!ups.isEmpty()) send(player, ups);
    }

    // Marks every online player for the next batch flush.
    public static void changedAll(MinecraftServer server) {
        for (ServerPlayer online : server.getPlayerList().getPlayers()) CHANGED.add(online.getUUID());
    }

    static void send(ServerPlayer player, List<BestiaryPayload.RankUp> ups) {
        // Unmarks before the skyblock check, so a player is never left marked on a non-skyblock
        // server.
        CHANGED.remove(player.getUUID());
        if (!SkyblockState.isSkyblock(player.level().getServer())) return;
        if (ServerPlayNetworking.canSend(player, BestiaryPayload.TYPE)) {
            ServerPlayNetworking.send(player, payload(player.level().getServer(), player.getUUID(), ups));
        }
    }

    private static List<BestiaryPayload.Grudge> grudges(MinecraftServer server) {
        List<BestiaryPayload.Grudge> out = new ArrayList<>();
        for (HuntState.Grudge grudge : HuntState.get(server).grudges()) {
            out.add(new BestiaryPayload.Grudge(grudge.kind(), grudge.name(), (int) grudge.day(),
                    grudge.avengedBy().orElse(""), (int) grudge.avengedDay()));
        }
        // Keeps only the newest 64: with 70 grudges, indices 6 to 69 remain.
        return out.size() > 64 ? out.subList(out.size() - 64, out.size()) : out;
    }

    static BestiaryPayload payload(MinecraftServer server, UUID player, List<BestiaryPayload.RankUp> ups) {
        BestiaryState state = BestiaryState.peek(server);
        Map<String, BestiaryState.Page> mine = state.pages(player);
        // Catalog kinds plus any kind this player has a kill on, sorted by id.
        Set<String> kinds = new TreeSet<>(BestiaryData.all().keySet());
        // Kinds outside the catalog appear only once the player has at least one half counted.
        mine.forEach((kind, page) -> { if (page.halves() > 0) kinds.add(kind); });
        // Up to eight crewmates other than this player, in sorted member order.
        List<UUID> crew = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Sorting gives the same crew order on every send; once eight are taken, the loop keeps
        // running but adds no one.
        for (String member : new TreeSet<>(TeamState.get(server).members())) {
            UUID id = UUID.fromString(member);
            if (id.equals(player) || crew.size() >= 8) continue;
            crew.add(id);
            // Uses the live name when the crewmate is online, then the cached profile name, then
            // "?".
            names.add(server.getPlayerList().getPlayer(id) != null
                    ? server.getPlayerList().getPlayer(id).getName().getString()
                    : server.services().nameToIdCache().get(id).map(n -> n.name()).orElse("?"));
        }
        // A sighted kind counts as discovered even without kills.
        Set<String> sighted = Sightings.sighted(server);
        // At most 256 entries are sent.
        List<BestiaryPayload.Entry> entries = new ArrayList<>();
        for (String kind : kinds) {
            // Kinds come in sorted order, so those sorting after the 256th are left out.
            if (entries.size() >= 256) break;
            int halves = mine.getOrDefault(kind, BestiaryState.Page.EMPTY).halves();
            BestiaryData.Entry data = BestiaryData.entry(kind);
            List<Integer> ranks = new ArrayList<>();
            // Each entry's rank list is parallel to crew and names, one value per crewmate at the
            // same index.
            for (UUID mate : crew) ranks.add(Bestiary.rank(server, mate, kind));
            entries.add(new BestiaryPayload.Entry(kind, halves, BestiaryData.bracket(kind).ordinal(),
                    BestiaryData.rare(kind),
                    data == null ? kind : data.family(), data == null ? "" : data.tell(),
                    data == null ? "" : data.trick(),
                    halves > 0 || sighted.contains(kind), ranks,
                    Notices.closings(server, kind)));
        }
        // Column-major: for each bracket, its thresholds for ranks 1..5; missing ones are padded.
        List<Integer> thresholds = new ArrayList<>();
        var cfg = SkyblockConfig.get();
        for (Bracket bracket : Bracket.values()) {
            int[] kills = bracket.thresholds(cfg);
            // Exactly five values per bracket, so a rank's threshold sits at bracket ordinal times
            // 5 plus rank minus 1. For example, thresholds [10, 50, 200] are sent as 10, 50, 200,
            // then Integer.MAX_VALUE / 2 twice.
            IntStream.range(0, 5).forEach(i -> thresholds.add(i < kills.length ? kills[i] : Integer.MAX_VALUE / 2));
        }
        // Rank-ups are trimmed to the newest 128 and copied into an unmodifiable list.
        return new BestiaryPayload(entries, thresholds, cfg.bestiaryRarePerRank,
                List.copyOf(ups.size() > 128 ? ups.subList(ups.size() - 128, ups.size()) : ups), names,
                cfg.bestiaryReadRange,
                (int) Math.round(cfg.bestiaryWeakSpotPercent), (int) Math.round(cfg.bestiaryGuardPercent),
                grudges(server), HuntState.get(server).marks(player),
                Echoes.collectedList(server));
    }
}
