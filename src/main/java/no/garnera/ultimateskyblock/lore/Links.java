package no.garnera.ultimateskyblock.lore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.fishing.Journal;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The cross-reference system: data atoms in, authored marginalia out. */
public final class Links {

    /** Team distinct stat holding the found link ids. */
    public static final String FOUND = "links_found";

    /**
     * load() replaces the whole map at once, so readers see either the old or the new complete
     * set; until the first load it is empty and check() completes nothing.
     */
    private static volatile Map<String, Link> links = Map.of();

    /**
     * Atoms already verified during this server run; later calls short-circuit here without touching
     * the lore state. Cleared when the server stops and by forget().
     */
    private static final Set<String> RECORDED = ConcurrentHashMap.newKeySet();

    private Links() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Definitions are loaded first, before the seeding call in the same handler.
            load(server);
            Features.guard("knowledge_links", () -> LoreSeed.once(server));
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RECORDED.clear());
        // A reload swaps the definitions but leaves RECORDED as it is.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
    }

    static void load(MinecraftServer server) {
        // A TreeMap keeps links sorted by id; two files with the same id leave whichever was put
        // last.
        Map<String, Link> loaded = new TreeMap<>();
        server.getResourceManager().listResources("link", id -> id.getPath().endsWith(".json"))
                .forEach((id, resource) -> {
                    try (Reader reader = resource.openAsReader()) {
                        // A file missing "atoms", "id", "a", "b" or "line", or of the wrong JSON
                        // shape, throws a RuntimeException here or below, so that file is logged
                        // and skipped while the rest still load.
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        List<String> atoms = new ArrayList<>();
                        for (JsonElement e : json.getAsJsonArray("atoms")) atoms.add(e.getAsString());
                        String lid = json.get("id").getAsString();
                        loaded.put(lid, new Link(lid, json.get("a").getAsString(), json.get("b").getAsString(),
                                List.copyOf(atoms), json.get("line").getAsString()));
                    } catch (IOException | RuntimeException e) {
                        UltimateSkyblock.LOGGER.error("Skipping link {}: {}", id, e.toString());
                    }
                });
        // Published only after every file is parsed, so a half-built map is never visible.
        links = loaded;
    }

    public static Set<String> found(MinecraftServer server) {
        // Found links live in the team's distinct stat, not in LoreState.
        return TeamState.get(server).distinct(FOUND);
    }

    public static List<String> foundList(MinecraftServer server) {
        // A sorted copy gives a stable order for display.
        return found(server).stream().sorted().toList();
    }

    /**
     * Record an imprint. Idempotent per atom. On a fresh verification, recheck every link. Requires
     * knowledge links enabled in the config and a skyblock world.
     */
    public static void atom(MinecraftServer server, String atom) {
        // This fast path comes before the config check, so an atom cached this run returns early
        // even if links were switched off since.
        if (RECORDED.contains(atom)) return;                      // this run already verified it
        if (!SkyblockConfig.get().knowledgeLinksEnabled || !SkyblockState.isSkyblock(server)) return;
        Features.guard("knowledge_links", () -> {
            LoreState state = LoreState.get(server);
            // Only an atom new to the save triggers a recheck; one already saved, for example from
            // an earlier run, is just cached on the line below.
            if (!state.data().atoms().contains(atom)) {
                state.update(b -> b.atom(atom));
                // Cached only after the state update, so a failure in update leaves the atom to be
                // tried again.
                RECORDED.add(atom);
                check(server);
            } else {
                RECORDED.add(atom);
            }
        });
    }

    /** Clears the cache of atoms verified this run. */
    public static void forget() {
        // After this, the next call for each atom reads LoreState again.
        RECORDED.clear();
    }

    public static void check(MinecraftServer server) {
        Map<String, List<String>> proofs = new TreeMap<>();
        links.forEach((id, link) -> proofs.put(id, link.atoms()));
        // newlyFound returns ids in sorted order and skips links whose atom list is empty or
        // already in the team stat.
        for (String id : LinkRules.newlyFound(proofs, LoreState.peek(server).data().atoms(), found(server))) {
            Link link = links.get(id);
            // Credit goes to the first non-spectator in player-list order; whoFirst stays null
            // when everyone online is spectating or no one is.
            var whoFirst = server.getPlayerList().getPlayers().stream()
                    .filter(p -> !p.isSpectator()).findFirst().orElse(null);
            if (whoFirst != null) {
                Progress.distinct(whoFirst, FOUND, id);
                Overlay.sendQueued(whoFirst, Component.translatable(link.lineKey()));
                Cues.emit(whoFirst.level(), whoFirst.blockPosition(), "MINOR", "link.learned");
            } else {
                // The id still lands in the stat that found() reads, so later checks do not report
                // it again.
                TeamState.get(server).addDistinct(FOUND, id);
            }
            Telemetry.note(server, "link", id, whoFirst);
            Telemetry.marker(server, "lore", whoFirst);
            // Every online player, spectators included, gets a journal refresh once per link
            // completed in this check.
            server.getPlayerList().getPlayers().forEach(Journal::send);
        }
    }
}
