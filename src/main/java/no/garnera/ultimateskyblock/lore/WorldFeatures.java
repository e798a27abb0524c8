/*
 * Defines the generated-world toggles as WldFeature instances, each pairing an id with a block of
 * register calls, its perf labels and a residue probe. The probe, problems, reads LoreState,
 * NoticeState, IsletSites, EaterState and WaymarkState, plus online players and tagged entities,
 * to list data a feature still holds while its flag is off or the world is not Skyblock. ALL is
 * built once from all() when the class loads, and its order matches IDS.
 */
package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.callback.Bands;
import no.garnera.ultimateskyblock.callback.IsletProximity;
import no.garnera.ultimateskyblock.callback.IsletSignals;
import no.garnera.ultimateskyblock.callback.IsletSites;
import no.garnera.ultimateskyblock.callback.IsletSitesData;
import no.garnera.ultimateskyblock.callback.Regrowth;
import no.garnera.ultimateskyblock.callback.Sites;
import no.garnera.ultimateskyblock.contract.Evidence;
import no.garnera.ultimateskyblock.contract.NoticeData;
import no.garnera.ultimateskyblock.contract.NoticeState;
import no.garnera.ultimateskyblock.contract.Notices;
import no.garnera.ultimateskyblock.contract.Verdict;
import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.eater.Answer;
import no.garnera.ultimateskyblock.eater.Calls;
import no.garnera.ultimateskyblock.eater.Children;
import no.garnera.ultimateskyblock.eater.EatenIslet;
import no.garnera.ultimateskyblock.eater.Eater;
import no.garnera.ultimateskyblock.eater.EaterData;
import no.garnera.ultimateskyblock.eater.EaterFight;
import no.garnera.ultimateskyblock.eater.EaterPage;
import no.garnera.ultimateskyblock.eater.EaterState;
import no.garnera.ultimateskyblock.eater.Ending;
import no.garnera.ultimateskyblock.eater.HeardLetters;
import no.garnera.ultimateskyblock.eater.Shadow;
import no.garnera.ultimateskyblock.eater.Summoning;
import no.garnera.ultimateskyblock.eater.Tremble;
import no.garnera.ultimateskyblock.fishing.Dread;
import no.garnera.ultimateskyblock.fishing.Mutation;
import no.garnera.ultimateskyblock.mechanic.AlchemyRules;
import no.garnera.ultimateskyblock.progress.IsletChart;
import no.garnera.ultimateskyblock.skill.WaymarkState;
import no.garnera.ultimateskyblock.travel.Ferry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The eleven generated-world toggles, each with its registration and a probe for data left behind
 * while it is off or the world is not Skyblock.
 */
public final class WorldFeatures {

    /** Every generated-world toggle id, in order. */
    public static final List<String> IDS = List.of(
            "islet_scenes", "lore", "dig", "contracts", "callbacks", "travel", "legends",
            "knowledge_links", "night_fishing", "alchemy_rules", "eater");
    /** Every generated-world toggle as a Feature instance. */
    public static final List<Feature> ALL = all();

    private WorldFeatures() {}

    /** The config flag name of a feature. */
    public static String flagName(String id) {
        return Features.flagName(id);
    }

    /**
     * Data a feature still holds while it is off or the world is not Skyblock; empty when none.
     */
    static List<String> problems(MinecraftServer server, String feature) {
        boolean skyblock = SkyblockState.isSkyblock(server);
        List<String> out = new ArrayList<>();
        // In a Skyblock world with the flag on, nothing is reported
        if (skyblock && Features.flag(feature)) return out;
        // A null LoreState is read as empty data, so a world that never stored lore state reports
        // nothing for the lore-backed features.
        LoreState loreState = server.getDataStorage().get(LoreState.TYPE);
        LoreData lore = loreState == null ? LoreData.empty() : loreState.data();
        // The whole-state check applies only to the lore id in a non-Skyblock world; in a Skyblock
        // world with lore off, only its found and grace sets below count.
        if (!skyblock && feature.equals("lore") && !lore.equals(LoreData.empty())) {
            out.add("LoreState holds data in a world that is not Skyblock");
        }
        // Each case names the LoreState fields or live data owned by that feature; contracts falls
        // to default here because its data sits in NoticeState, checked after the switch.
        boolean used = switch (feature) {
            // Islet scenes owns the IsletSites data plus five LoreState collections, and any one
            // of them being non-empty is enough.
            case "islet_scenes" -> !IsletSites.peek(server).data().equals(IsletSitesData.empty())
                    || !lore.remains().isEmpty() || !lore.keepers().isEmpty() || !lore.scenes().isEmpty()
                    || !lore.farSites().isEmpty() || !lore.farVisited().isEmpty();
            case "lore" -> !lore.found().isEmpty() || !lore.grace().isEmpty();
            case "dig" -> !lore.drawn().isEmpty();
            case "callbacks" -> !lore.siteKills().isEmpty() || !lore.cleared().isEmpty()
                    || !lore.relit().isEmpty() || !lore.regrow().isEmpty();
            case "knowledge_links" -> lore.atomsSeeded() || !lore.atoms().isEmpty();
            // Dread is read only from players currently online, so dread held by someone offline
            // is not seen.
            case "night_fishing" -> !lore.crates().isEmpty() || dreadKept(server);
            // Travel counts a stored site waypoint or an entity tagged as the ferry.
            case "travel" -> siteMarks(server) || ferryAfloat(server);
            case "eater" -> !EaterState.peek(server).data().equals(EaterData.empty());
            default -> false; // legends, alchemy_rules and unknown ids hold no data here
        };
        // A keeper entity still in the world counts as islet-scenes data
        if (feature.equals("islet_scenes") && keeperAfloat(server)) used = true;
        // At most one LoreState line per feature, however many fields are non-empty; lore in a
        // non-Skyblock world can yield two lines, this one and the whole-state line above.
        if (used) {
            out.add("LoreState holds data of " + feature + " while it is off or the world is not Skyblock");
        }
        NoticeState noticeState = server.getDataStorage().get(NoticeState.TYPE);
        // Only the contracts id is probed in NoticeState, and a missing state counts as empty.
        if (feature.equals("contracts") && noticeState != null && !noticeState.data().equals(NoticeData.empty())) {
            out.add("NoticeState holds data while contracts are off or the world is not Skyblock");
        }
        return out;
    }

    /** Night-fishing data: any online player still carrying dread. */
    private static boolean dreadKept(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (Dread.value(player) != 0) return true;
        }
        return false;
    }

    /** Travel data: a site waypoint is stored. */
    private static boolean siteMarks(MinecraftServer server) {
        WaymarkState state = server.getDataStorage().get(WaymarkState.TYPE);
        // Only marks flagged as site marks count; a missing WaymarkState means none.
        return state != null && state.marks().stream().anyMatch(WaymarkState.Mark::site);
    }

    /** Travel data: the ferry is still afloat. */
    private static boolean ferryAfloat(MinecraftServer server) {
        return tagged(server, "ultimateskyblock.ferry");
    }

    /** Islet-scenes data: a keeper is still in the world. */
    private static boolean keeperAfloat(MinecraftServer server) {
        return tagged(server, "ultimateskyblock.keeper");
    }

    /** Any loaded entity carrying the tag in any level of the server. */
    private static boolean tagged(MinecraftServer server, String tag) {
        // Visits every entity of every level on each call and stops at the first match, so the
        // cost grows with the entity count when nothing matches.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.entityTags().contains(tag)) return true;
            }
        }
        return false;
    }

    /** A toggle with its perf labels and its residue probe. */
    private static WldFeature feature(String id, Runnable registration, List<String> labels) {
        // The probe captures this id, so each toggle's isolationProblems calls problems with its
        // own id.
        return new WldFeature(id, registration, labels, server -> problems(server, id));
    }

    /**
     * Builds fresh instances on each call; the registration lambdas run only when a feature's
     * register is called, not here.
     */
    public static List<Feature> all() {
        return List.of(
            feature("islet_scenes", () -> {
            // The nine islet-scene registrations run in the order listed.
            IsletRingCondition.register();
            IsletPaletteChanceCondition.register();
            Remains.register();
            Keepers.register();
            FarIslets.register();
            IsletMapFunction.register();
            IsletMapPreviews.register();
            IsletSites.register();
            IsletSignals.register();
        }, List.of("lore.tick")),
            feature("lore", () -> {
            Letters.register();
            LetterWatch.register();
            Echoes.register();
            IsletChart.register();
        }, List.of("lore.tick")),
            feature("dig", () -> {
            DeckData.register();
            CrewDeckFunction.register();
            Digs.register();
        }, List.of("lore.tick")),
            feature("contracts", () -> {
            Notices.register();
            Evidence.register();
            Verdict.register();
        }, List.of("contract.tick")),
            feature("callbacks", () -> {
            Bands.register();
            IsletProximity.register();
            Regrowth.register();
            Sites.register();
        }, List.of("callback.tick")),
            feature("travel", Ferry::register, List.of("travel.tick")),
            feature("legends", () -> {}, List.of("lore.tick")),
            feature("knowledge_links", Links::register, List.of("lore.tick")),
            feature("night_fishing", () -> {
            Dread.register();
            Mutation.register();
        }, List.of("night_fishing.tick")),
            feature("alchemy_rules", AlchemyRules::register, List.of()),
            feature("eater", () -> {
            // Twelve eater registrations run in order; this toggle is the only one with four perf
            // labels.
            Eater.register();
            EaterPage.register();
            Calls.register();
            Children.register();
            Tremble.register();
            Answer.register();
            EatenIslet.register();
            EaterFight.register();
            Shadow.register();
            Summoning.register();
            HeardLetters.register();
            Ending.register();
        }, List.of("eater.signs", "eater.fight", "eater.arena", "eater.bite"))
        );
    }
}
