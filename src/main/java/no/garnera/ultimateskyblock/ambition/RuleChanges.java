package no.garnera.ultimateskyblock.ambition;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.run.Glory;
import no.garnera.ultimateskyblock.run.NextRun;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/// The rule changes: what was opened, what may be chosen, what is active this run.
public final class RuleChanges {
    public static volatile boolean TAMSIN_SELLS_RULE_ICE = false;
    private static volatile List<AmbitionData.RuleChange> loaded = List.of();

    private RuleChanges() {}

    /// Every rule change named in book/rule_changes.json, parsed once and cached.
    /// A missing or malformed file reads as no rule changes.
    public static List<AmbitionData.RuleChange> all(MinecraftServer server) {
        // An empty list is not cached as an answer: a missing or unreadable file is looked up
        // again on every call, and a file that really lists no rule changes is parsed again each
        // time.
        if (loaded.isEmpty()) {
            server.getResourceManager().getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "book/rule_changes.json"))
                    .ifPresent(resource -> {
                        try (Reader reader = resource.openAsReader()) {
                            // Only a fully parsed list replaces the cache, so a failed read leaves
                            // the previous value.
                            loaded = List.copyOf(AmbitionData.ruleChanges(reader));
                        } catch (IOException | RuntimeException e) {
                            UltimateSkyblock.LOGGER.warn("Could not read book/rule_changes.json", e);
                        }
                    });
        }
        return loaded;
    }

    /// The effects that exist in code. A data entry whose effect is not listed here is never offered.
    public static final Set<String> BUILT = Set.of("STARTER_CHEST", "CLOCK", "HOME_BIOME",
            "ISLET_PLACE", "VISITOR_ORDER", "KEYSTONE_EARLY", "UNLOCK_TIER");

    /// The rule changes that may be offered: those whose effect is built.
    public static List<AmbitionData.RuleChange> offered(List<AmbitionData.RuleChange> all) {
        // Filters by effect, not id, so a new id reusing a built effect is offered without code
        // changes here.
        return all.stream().filter(r -> BUILT.contains(r.effect())).toList();
    }

    public static boolean has(List<String> rules, String id) {
        return rules.contains(id);
    }

    /// Whether one rule is live: ambitions enabled, a skyblock world, and the rule in this run's list.
    public static boolean active(MinecraftServer server, String id) {
        return SkyblockConfig.get().ambitionsEnabled && SkyblockState.isSkyblock(server)
                && has(AmbitionState.get(server).rules(), id);
    }

    /// Whether a pick fits into this many slots (duplicates collapse).
    public static boolean withinSlots(List<String> ids, int slots) {
        // Duplicates count once, so ["a", "a"] fits into one slot.
        return new HashSet<>(ids).size() <= slots;
    }

    /// Whether the id is in the list.
    public static boolean known(List<String> ids, String id) {
        return ids.contains(id);
    }

    /// The rule changes in force this run; empty when ambitions are disabled.
    public static List<AmbitionData.RuleChange> inForce(MinecraftServer server) {
        if (!SkyblockConfig.get().ambitionsEnabled) return List.of();
        List<String> rules = AmbitionState.get(server).rules();
        // Keeps the data file's order, not the order the rules were picked in.
        return all(server).stream().filter(r -> rules.contains(r.id())).toList();
    }

    /// Every recorded outcome for a series, in the order the history holds them.
    public static List<Glory> history(String series) {
        return Runs.history().load().stream().filter(run -> run.series().equals(series))
                .map(run -> run.glory()).toList();
    }

    /// Recorded outcomes first, then the live run when its ambition is already cleared.
    public static List<Glory> history(MinecraftServer server) {
        // A copy, so the live run can be appended without touching the loaded history.
        List<Glory> out = new ArrayList<>(history(Runs.series(server)));
        Glory now = Ambitions.glory(server, Glory.NONE);
        // The live run counts only once its ambition is cleared, so an open run adds no slots or
        // openings.
        if (now.ambitionCleared()) out.add(now);
        return out;
    }

    /// Stores the pick for the next run when it fits the unlocked slots and every id is opened.
    /// Telemetry is recorded only on a successful write.
    public static boolean choose(ServerPlayer player, Path dir, String series, List<Glory> history,
            List<String> ids, String biome) {
        MinecraftServer server = player.level().getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        List<String> opened = AmbitionUnlocks.opened(history, offered(all(server)));
        int slots = AmbitionUnlocks.ruleChangeSlots(history, cfg.ruleChangeSlotPerAmbitions, cfg.ruleChangeMax);
        // Both slots and openings come from the same history, so a pick checked against a longer
        // history than the one stored may be refused.
        if (withinSlots(ids, slots) && opened.containsAll(ids)) {
            try {
                // An empty ids list passes both checks and removes any stored pick instead of
                // writing one.
                NextRules.write(dir, series, ids, biome);
            } catch (IOException e) {
                UltimateSkyblock.LOGGER.warn("Could not write next_rules.json", e);
                return false;
            }
            Telemetry.note(server, "ambitions_rule", String.join(",", ids), player);
            return true;
        }
        return false;
    }

    /// Takes the carried rules for the next run's series and stores them in this run's state.
    public static void takeNext(MinecraftServer server) {
        if (!SkyblockConfig.get().ambitionsEnabled) return;
        // Peek rather than take, so the next-run record stays for whoever starts that run.
        NextRun next = NextRun.peek(Runs.dir(), System.currentTimeMillis());
        if (next == null) return;
        // Only a pick tagged with the next run's series is taken; others stay on disk.
        NextRules.Chosen chosen = NextRules.take(Runs.dir(), next.series());
        if (chosen != null) {
            // keep only ids that are still offered
            List<String> offered = offered(all(server)).stream().map(AmbitionData.RuleChange::id).toList();
            // Ids dropped from the data file or whose effect is no longer built are filtered out
            // here.
            AmbitionState.get(server).setRules(
                    chosen.ids().stream().filter(offered::contains).toList(), chosen.biome());
        }
    }

    /// The stored home biome while the home_biome rule is in force, else empty.
    public static String homeBiome(MinecraftServer server) {
        return inForce(server).stream().anyMatch(r -> r.id().equals("home_biome"))
                ? AmbitionState.get(server).homeBiome() : "";
    }
}
