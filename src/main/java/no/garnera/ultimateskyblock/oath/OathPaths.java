/*
 * Loads the oath path definitions from a JSON resource when the server starts and after each data
 * pack reload. Players can choose one path within their oath, or change it once, and each path's
 * deeds are checked on a staggered tick. Completed deeds are recorded, and a path is sealed once
 * every deed is done. Path definitions sit in a volatile map that load replaces as a whole, while
 * per-player choices, deeds, seals and handouts live in OathPathState. Every entry point is gated
 * by on(), and addToPage draws the choices and deed progress on the ledger page.
 */
package no.garnera.ultimateskyblock.oath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.ambition.ServerMetrics;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.network.UiSoundPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public final class OathPaths {

    /**
     * Telemetry keys: choose and change both use the fork key (change adds a ":change" suffix to
     * the detail), evaluate uses the deed key and seal uses the sealed key.
     */
    public static final List<String> EVENTS = List.of("oathpaths_fork", "oathpaths_deed", "oathpaths_sealed");
    public static final String TICK_LABEL = "oathpaths.tick";

    /**
     * Keyed by oath id and empty until the first successful load, so options() returns empty lists
     * before then. Load swaps in a whole new map, so readers see either the old map or the new
     * one, never a half-built one.
     */
    private static volatile Map<String, List<OathPathData.Path>> data = Map.of();

    private OathPaths() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(OathPaths::load);
        // The reload callback ignores the success flag and reloads the file either way.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
        // Evaluates only the players whose stagger slot falls on this tick
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!on(server)) return;
            long tick = server.getTickCount();
            // The list is created only when a player is due, so ticks with nobody due allocate
            // nothing and skip the Perf timer.
            List<ServerPlayer> due = null;
            for (var player : server.getPlayerList().getPlayers()) {
                // The UUID hash and the tick count go to OathPathRules.due, which decides whether
                // this player's slot falls on this tick.
                if (OathPathRules.due(player.getUUID().hashCode(), tick)) {
                    if (due == null) due = new ArrayList<>(2);
                    due.add(player);
                }
            }
            if (due != null) {
                // A single timer under TICK_LABEL covers all due players; OathPathsFeature reports
                // this label as its perf label.
                try (var t = Perf.time(TICK_LABEL)) {
                    due.forEach(OathPaths::evaluate);
                }
            }
        });
        OathPathFeeds.register();
    }

    static boolean on(MinecraftServer server) {
        return SkyblockConfig.get().oathpathsEnabled && SkyblockState.isSkyblock(server);
    }

    private static void load(MinecraftServer server) {
        // If the resource is absent, ifPresent does nothing and the previous data stays.
        server.getResourceManager().getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "book/oath_paths.json"))
                .ifPresent(resource -> {
                    try (var reader = resource.openAsReader()) {
                        data = OathPathData.read(reader);
                    } catch (IOException | RuntimeException e) {
                        UltimateSkyblock.LOGGER.warn("Could not read book/oath_paths.json", e);
                    }
                });
    }

    // ---- data ----

    public static List<OathPathData.Path> options(Oath oath) {
        // An oath with no entry in the file gets an empty list, so it offers no paths.
        return data.getOrDefault(oath.id(), List.of());
    }

    private static OathPathData.@Nullable Path find(Oath oath, String id) {
        // If ids repeat, the first matching path wins; null when no path matches.
        return options(oath).stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    public static OathPathData.@Nullable Path current(ServerPlayer player) {
        var server = player.level().getServer();
        var oath = on(server) ? Oaths.of(player) : null;
        // A stored path id that the loaded data no longer contains gives null, so the player is
        // treated as having no path.
        return oath == null ? null : find(oath, OathPathState.get(server).path(player.getUUID()));
    }

    // ---- choice & change ----

    public static int choose(ServerPlayer player, String id) {
        var server = player.level().getServer();
        var oath = on(server) ? Oaths.of(player) : null;
        if (oath == null || !OathPathRules.forkOpen(OathTier.level(player)) || find(oath, id) == null
                || current(player) != null) {
            Overlay.send(player, Component.translatable("oathpath.ultimateskyblock.refused"));
            return 0;
        }
        OathPathState.get(server).setPath(player.getUUID(), id);
        // On success the path is stored first, then a major signal is emitted at the player's
        // position, telemetry is noted and a chosen line is queued.
        Signals.emit(player.level(), player.blockPosition(), Signals.Tier.MAJOR, Signals.cue("oath.fork"));
        Telemetry.note(server, "oathpaths_fork", oath.id() + "/" + id, player);
        Overlay.sendQueued(player, Component.translatable("oathpath.ultimateskyblock.chosen",
                Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + id + ".name")));
        return 1;
    }

    /**
     * Needs an existing path, a different and known target, and OathPathRules.mayChange to pass on
     * the changed flag, the player's level and the configured cost. Unlike choose, it does not
     * check forkOpen.
     */
    public static int change(ServerPlayer player, String id) {
        var server = player.level().getServer();
        var oath = on(server) ? Oaths.of(player) : null;
        var old = current(player);
        int cost = SkyblockConfig.get().oathPathChangeLevels;
        if (oath == null || old == null || old.id().equals(id) || find(oath, id) == null
                || !OathPathRules.mayChange(OathPathState.get(server).changed(player.getUUID()),
                        player.experienceLevel, cost)) {
            Overlay.send(player, Component.translatable("oathpath.ultimateskyblock.refused"));
            return 0;
        }
        var state = OathPathState.get(server);
        // The cost is taken as a negative level grant before the new path is stored. markChanged
        // then records the change, and addToPage uses that flag to stop offering more changes.
        player.giveExperienceLevels(-cost);
        state.setPath(player.getUUID(), id);
        state.markChanged(player.getUUID());
        Telemetry.note(server, "oathpaths_fork", oath.id() + "/" + id + ":change", player);
        // The pay sound plays only when the change actually costs levels.
        if (cost > 0) UiSoundPayload.send(player, UiSoundPayload.Sound.PAY);
        Overlay.sendQueued(player, Component.translatable("oathpath.ultimateskyblock.chosen",
                Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + id + ".name")));
        return 1;
    }

    /**
     * Adapts one player's stored counters, distinct sets and flags, plus their bestiary rank
     * counts, to the interface OathPathRules.done reads. The state is fetched once, when the view
     * is built.
     */
    private static OathPathRules.Player view(MinecraftServer server, UUID id) {
        var state = OathPathState.get(server);
        return new OathPathRules.Player() {
            @Override
            public long counter(String name) {
                return state.counter(id, name);
            }

            @Override
            public int distinct(String set) {
                return state.distinct(id, set);
            }

            @Override
            public boolean flag(String name) {
                return state.flag(id, name);
            }

            @Override
            public int bestiaryKinds(int rank) {
                return Bestiary.kindsAtLeast(server, id, rank);
            }
        };
    }

    /** Does the player's current path count this metric? */
    static boolean uses(ServerPlayer player, String metric) {
        var path = current(player);
        if (path == null) return false;
        for (var deed : path.deeds()) {
            // A metric counts if it is either the deed's argument or its solo argument, whatever
            // the team size.
            if (metric.equals(deed.arg()) || metric.equals(deed.soloArg())) return true;
        }
        return false;
    }

    /** The stagger beat: walk the player's deeds, mark what is new, seal what is whole. */
    public static void evaluate(ServerPlayer player) {
        var server = player.level().getServer();
        var oath = on(server) ? Oaths.of(player) : null;
        var path = oath == null ? null : current(player);
        // Also rechecks forkOpen, so a player whose tier level falls below the fork makes no
        // progress.
        if (path == null || !OathPathRules.forkOpen(OathTier.level(player))) return;
        var state = OathPathState.get(server);
        // Solo when the server's team has at most one member; the flag goes to done, which can
        // then judge the deed by its solo terms.
        boolean solo = TeamState.get(server).members().size() <= 1;
        for (var deed : path.deeds()) {
            // Deeds already recorded are skipped, so each deed is noted and announced only once.
            if (state.deeds(player.getUUID(), path.id()).contains(deed.id())) continue;
            if (OathPathRules.done(deed, view(server, player.getUUID()), new ServerMetrics(server), solo)) {
                state.addDeed(player.getUUID(), path.id(), deed.id());
                Telemetry.note(server, "oathpaths_deed", path.id() + ":" + deed.id(), player);
                deedLine(player, oath, path, deed);
            }
        }
        // Seals when the recorded count reaches the path's deed count. Example: 3 deeds with 3
        // recorded seals on this beat; on the next beat the sealed set already holds the path, so
        // it is not sealed again.
        if (state.deeds(player.getUUID(), path.id()).size() >= path.deeds().size()
                && !state.sealed(player.getUUID()).contains(path.id())) {
            seal(player, oath, path);
        }
    }

    private static void deedLine(ServerPlayer player, Oath oath, OathPathData.Path path, OathPathData.Deed deed) {
        Overlay.sendQueued(player, Component.translatable("oathpath.ultimateskyblock.deed_done",
                Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + path.id() + ".deed." + deed.id())));
    }

    private static void seal(ServerPlayer player, Oath oath, OathPathData.Path path) {
        var server = player.level().getServer();
        var state = OathPathState.get(server);
        // The seal is recorded before the rewards go out. give returns true only the first time
        // for the key "path:<oath>:<path>", so loot and heirloom restyling happen once per player
        // and path.
        state.seal(player.getUUID(), path.id());
        if (state.give(player.getUUID(), "path:" + oath.id() + ":" + path.id())) {
            for (String kind : List.of("banner", "pot")) {
                // Two loot tables are read per seal, named rewards/oath_path/<oath>_<path>_banner
                // and _pot.
                var table = ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(
                        "ultimateskyblock", "rewards/oath_path/" + oath.id() + "_" + path.id() + "_" + kind));
                var params = new LootParams.Builder(player.level())
                        .withParameter(LootContextParams.THIS_ENTITY, player)
                        .withParameter(LootContextParams.ORIGIN, player.position())
                        .create(LootContextParamSets.ADVANCEMENT_REWARD);
                for (var stack : server.reloadableRegistries().getLootTable(table).getRandomItems(params)) {
                    Handout.give(player, stack);
                }
            }
            // Every inventory slot is scanned, and each heirloom of this oath is restyled in
            // place.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                var stack = player.getInventory().getItem(i);
                if (OathTier.isHeirloom(oath, stack)) aspect(stack, oath, path);
            }
        }
        Telemetry.note(server, "oathpaths_sealed", oath.id() + "/" + path.id(), player);
        var line = Component.translatable("oathpath.ultimateskyblock.sealed", player.getDisplayName(),
                Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + path.id() + ".title"));
        // The sealed line is queued for every online player, not only the one who sealed.
        for (var other : server.getPlayerList().getPlayers()) Overlay.sendQueued(other, line);
        OathTier.refreshTab(player);
    }

    // ---- presentation ----

    /** The path title, or null unless the current path is sealed and the player is oathforged. */
    public static @Nullable Component title(ServerPlayer player, Oath oath) {
        var path = current(player);
        // A title shows only if the current path is sealed and the player is also oathforged for
        // this oath.
        if (path == null || !OathPathState.get(player.level().getServer()).sealed(player.getUUID()).contains(path.id())
                || !OathTier.oathforged(player, oath)) return null;
        return Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + path.id() + ".title");
    }

    /**
     * Overwrites the stack's custom name, replaces its lore with a single line, and sets rare
     * rarity and a forced enchantment glint.
     */
    public static void aspect(ItemStack stack, Oath oath, OathPathData.Path path) {
        var name = Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + path.id() + ".name");
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("oathpath.ultimateskyblock.aspect_name", name));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("oathpath.ultimateskyblock.aspect_lore", name))));
        stack.set(DataComponents.RARITY, Rarity.RARE);
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    }

    // ---- the ledger page ----

    public static void addToPage(ServerPlayer player, Oath oath, List<PageBlock> body, List<PageButton> actions) {
        var server = player.level().getServer();
        if (!on(server) || !OathPathRules.forkOpen(OathTier.level(player))) return;
        var state = OathPathState.get(server);
        var chosen = current(player);
        int cost = SkyblockConfig.get().oathPathChangeLevels;
        if (chosen == null) {
            body.add(Pages.line(Component.translatable("oathpath.ultimateskyblock.fork_body", cost)));
        }
        for (var path : options(oath)) {
            Component tip = Component.empty();
            for (var deed : path.deeds()) {
                boolean done = state.deeds(player.getUUID(), path.id()).contains(deed.id());
                // Builds the tooltip checklist by wrapping the previous text in a new component,
                // adding one "[x]" or "[ ]" line per deed, each ending with a newline.
                tip = Component.empty().append(tip).append(Component.literal(done ? "[x] " : "[ ] "))
                        .append(Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + path.id()
                                + ".deed." + deed.id())).append("\n");
            }
            var name = Component.translatable("oathpath.ultimateskyblock." + oath.id() + "." + path.id() + ".name");
            if (chosen == null) {
                actions.add(Pages.row(name, tip, "skyblock oath path choose " + path.id()));
            } else if (chosen.id().equals(path.id())) {
                body.add(Pages.line(Component.translatable("oathpath.ultimateskyblock.yours", name)
                        .append("\n").append(tip)));
            } else if (!state.changed(player.getUUID())) {
                var label = Component.translatable("oathpath.ultimateskyblock.change_button", name, cost);
                int have = player.experienceLevel;
                var dress = PageButton.Dress.NONE.withCosts(List.of(new PageButton.Cost(
                        Identifier.withDefaultNamespace("experience_bottle"), cost, have))).withConfirm(
                                Component.translatable("screen.ultimateskyblock.ledger.oath.path_confirm",
                                        name, cost, have));
                // When levels are short, the row is disabled and shows what is missing. Example:
                // cost 30 with 12 levels shows 12 and 18 short. The dress with the cost and
                // confirm prompt is applied either way.
                actions.add((have >= cost ? Pages.row(label, tip, "skyblock oath path change " + path.id())
                        : Pages.disabled(label, Component.translatable(
                                "screen.ultimateskyblock.ledger.you_have_short", have, cost - have),
                                300)).withDress(dress));
            }
        }
    }
}
