/*
 * Builds a chart page for the player who uses this item, and runs a waypoint ticker for players
 * holding it. The page's sections depend on the dimension and on the team's open tier: islets,
 * then Nether fortresses and bastions, ghost shells, far sites and missing codex entries. Every
 * row with a position goes through place(), which formats the distance and compass bearing. The
 * ticker only runs once register() has hooked it. It tracks one waypoint per player UUID in the
 * static DOTS map, which is emptied when the server stops.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.callback.IsletSiteRules;
import no.garnera.ultimateskyblock.callback.IsletSites;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.lore.LoreData;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.lore.RemainsData;
import no.garnera.ultimateskyblock.place.Waypoints;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The islet chart: lists nearby islets, structures and far sites, and marks the nearest islet while held. */
public class IsletChart extends Item {

    /**
     * Prefix for each codex row so the rows sit under their gold heading.
     */
    private static final String INDENT = "  ";

    /**
     * Structures in the ultimateskyblock "ghost" tag; GHOSTS tests a structure holder for
     * membership in it.
     */
    public static final TagKey<Structure> GHOSTS_TAG =
            TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("ultimateskyblock", "ghost"));
    public static final Predicate<Holder<Structure>> GHOSTS = h -> h.is(GHOSTS_TAG);

    /**
     * Radius in chunks, used both for IsletSites.survey and for the Nether structure search in
     * nearest().
     */
    private static final int SEARCH_CHUNKS = 48;
    /**
     * Rows of islets outside the Nether; the Nether section asks for 2.
     */
    private static final int ISLETS_SHOWN = 3;
    private static final int CODEX_SHOWN = 5;
    private static final int DOT_COLOUR = 0x7FE8F0;
    /**
     * Each player is checked once per this many ticks, and offline entries in DOTS are pruned at
     * the same cadence.
     */
    private static final int DOT_EVERY = 20;
    /**
     * Keyed by player UUID, holding the site id and the handle of the waypoint currently shown.
     * Only the server tick handler and unDot change it, and it is emptied on server stop, so a new
     * server started in the same process does not inherit handles.
     */
    private static final Map<UUID, Dot> DOTS =
            new HashMap<>();
    /**
     * The site id lets dot() tell whether the nearest islet changed since the waypoint was shown.
     */
    private record Dot(String site, Waypoints.Handle handle) {}

    public IsletChart(Properties properties) {
        // Forces a stack size of one and fire resistance whatever properties the caller passes.
        super(properties.stacksTo(1).fireResistant());
    }

    /** Hooks the held-chart waypoint ticker and clears the dots when the server stops. */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(IsletChart::dots);
        // Static state outlives a server, so it is cleared here rather than per world.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> DOTS.clear());
    }

    /**
     * Formats as dimension id, colon, chunk x, comma, chunk z, e.g. "minecraft:overworld:3,-2".
     * This is the form looked up in the "ghosts_visited" set.
     */
    public static String key(Level level, ChunkPos pos) {
        return level.dimension().identifier() + ":" + pos.x() + "," + pos.z();
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Both sides return SUCCESS, but only the server builds and opens the page.
        if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            show(serverPlayer, serverLevel);
        }
        return InteractionResult.SUCCESS;
    }

    static void show(ServerPlayer player, ServerLevel level) {
        // One walk feeds both the page and the telemetry of what the player is shown.
        MutableComponent chart = Component.empty();
        // seen[0] starts at -1, so telemetry is skipped when no islet listing ran, e.g. in the
        // Nether below tier 4. With two islets listed and the first 140 blocks away, the note is
        // "2:140"; with none listed it is "0:".
        int[] seen = {-1, 0};
        for (PageBlock.Text page : pages(player, level, seen)) {
            // A newline goes before every row except the first, judged by whether the component
            // has any siblings yet.
            chart.append(chart.getSiblings().isEmpty() ? "" : "\n").append(page.contents());
        }
        if (seen[0] >= 0) {
            Telemetry.note(level.getServer(), "islets_chart",
                    seen[0] + ":" + (seen[0] == 0 ? "" : Integer.toString(seen[1])), null);
        }

        // Three pages: how-to text with the scenes-stood count, the chart body, then the leaves
        // note.
        var pages = List.of(
                Pages.line(Component.translatable("chart.ultimateskyblock.how").append("\n")
                        .append(stoodLine(level.getServer()))
                        .withStyle(ChatFormatting.GRAY)),
                Pages.line(chart),
                Pages.line(Component.translatable("chart.ultimateskyblock.leaves").withStyle(ChatFormatting.GRAY)));
        Pages.open(player, "islet_chart", Component.translatable("item.ultimateskyblock.islet_chart"),
                pages, List.of(), 1, null);
    }

    /** How many scenes have been stood in, out of all of them. */
    public static Component stoodLine(MinecraftServer server) {
        // The scene count comes from the lore data's scenes set; the total shown is the fixed 27,
        // not a counted value.
        return Component.translatable("far.ultimateskyblock.stood",
                LoreState.peek(server).data().scenes().size(), 27);
    }

    public static List<PageBlock.Text> pages(ServerPlayer player, ServerLevel level) {
        // Public entry point for callers that only want the rows; the telemetry counts are thrown
        // away.
        return pages(player, level, new int[]{-1, 0});
    }

    /** seen[0] = rows listed, seen[1] = distance to the nearest, -1 where the chart read none. */
    private static List<PageBlock.Text> pages(ServerPlayer player, ServerLevel level, int[] seen) {
        // The tier gates the sections: Nether rows need 4, the ghost ledger 5 and codex pages 6.
        TeamState state = TeamState.get(level.getServer());
        int tier = state.openTier();
        List<PageBlock.Text> lines = new ArrayList<>();

        if (level.dimension() == Level.NETHER) {
            if (tier >= 4) {
                lines.add(line(Component.translatable("chart.ultimateskyblock.nether_leaf").withStyle(ChatFormatting.GOLD)));
                nearest(player, level, structure(level, "minecraft:fortress"),
                        "chart.ultimateskyblock.fortress").ifPresent(lines::add);
                nearest(player, level, structure(level, "minecraft:bastion_remnant"),
                        "chart.ultimateskyblock.bastion").ifPresent(lines::add);
                islets(player, level, state, 2, seen).forEach(lines::add);
            } else {
                lines.add(line(Component.translatable("chart.ultimateskyblock.nether_leaf_locked")
                        .withStyle(ChatFormatting.GRAY)));
            }
        } else {
            lines.add(line(Component.translatable("chart.ultimateskyblock.islets").withStyle(ChatFormatting.GOLD)));
            List<PageBlock.Text> islets = islets(player, level, state, ISLETS_SHOWN, seen);
            // An empty listing gets a placeholder: "looking" while surveys are still pending,
            // otherwise "none". The Nether branch adds no placeholder.
            if (islets.isEmpty()) {
                lines.add(line(Component.translatable(
                        IsletSites.surveyPending() > 0
                                ? "chart.ultimateskyblock.looking" : "chart.ultimateskyblock.none")
                        .withStyle(ChatFormatting.GRAY)));
            }
            lines.addAll(islets);
            // The ghost ledger and far sites appear only in the overworld; other non-Nether
            // dimensions get islets alone.
            if (level.dimension() == Level.OVERWORLD) {
                if (tier >= 5) {
                    lines.add(line(Component.translatable("chart.ultimateskyblock.ghost_ledger")
                            .withStyle(ChatFormatting.GOLD)));
                    lines.addAll(ghosts(player, level, state));
                }
                List<PageBlock.Text> far = far(player, level);
                if (!far.isEmpty()) {
                    lines.add(line(Component.translatable("far.ultimateskyblock.leaf")
                            .withStyle(ChatFormatting.GOLD)));
                    lines.addAll(far);
                }
            }
        }

        if (tier >= 6) {
            lines.add(line(Component.translatable("chart.ultimateskyblock.codex_pages").withStyle(ChatFormatting.GOLD)));
            // Up to CODEX_SHOWN ids from Routes, each parsed as an item id and shown by its
            // default hover name.
            Routes.shallowestMissing(level.getServer(), CODEX_SHOWN).forEach(id -> lines.add(line(
                    Component.literal(INDENT).append(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))
                            .getDefaultInstance().getHoverName()))));
        }
        return lines;
    }

    private static PageBlock.Text line(Component text) {
        return new PageBlock.Text(text, 300);
    }

    /** Rows for the islets the chart lists around the player, with bearing, distance and height. */
    private static List<PageBlock.Text> islets(ServerPlayer player, ServerLevel level, TeamState state,
            int limit, int[] seen) {
        BlockPos pos = player.blockPosition();
        // Surveys the area around the player before the known sites are read, so rulesSites
        // includes this neighbourhood.
        IsletSites.survey(level, pos, SEARCH_CHUNKS);
        Set<String> stood = LoreState.peek(level.getServer()).data().scenes();
        // ChartRules applies the visited-islet set and the row limit; the first entry is later
        // taken as the nearest.
        List<IsletSiteRules.Site> listed = ChartRules.listed(
                IsletSites.rulesSites(level),
                pos.getX(), pos.getZ(), state.distinct(Keystones.ISLETS_VISITED), limit);

        List<PageBlock.Text> lines = new ArrayList<>();
        for (IsletSiteRules.Site site : listed) {
            // Shifted by -8 on x and z because place() adds 8 back, so the distance is measured to
            // the site's own x,z: site x=100 gives a landing x of 92, which place() turns back
            // into 100.
            var landing = new BlockPos(site.x() - 8, site.y(), site.z() - 8);
            Component spot = place(player, landing,
                    Component.translatable("chart.ultimateskyblock.islet." + site.kind()));
            Component heightLine = heightWords(
                    ChartRules.height(site.y() - pos.getY(), site.estimated()));
            // Rows whose kind ChartRules.newKind flags against the scenes stood get the extra
            // new-kind marker.
            lines.add(line(ChartRules.newKind(site.kind(), stood)
                    ? Component.translatable("chart.ultimateskyblock.row_new", spot, heightLine,
                            Component.translatable("chart.ultimateskyblock.new_kind"))
                    : Component.translatable("chart.ultimateskyblock.row", spot, heightLine)));
        }
        seen[0] = listed.size();
        // Read from the list actually printed, so the number can never disagree with the page.
        seen[1] = listed.isEmpty() ? 0 : (int) Math.round(Math.hypot(
                listed.getFirst().x() - player.getX(), listed.getFirst().z() - player.getZ()));
        return lines;
    }

    /** Puts a height difference into words, optionally marked as approximate. */
    static net.minecraft.network.chat.MutableComponent heightWords(ChartRules.Height h) {
        // "level" has its own key with no number. Every other word becomes height.<word> with the
        // block count, wrapped in the "about" key when the height is estimated.
        if (h.word().equals("level")) return Component.translatable("chart.ultimateskyblock.height.level");
        var stepped = Component.translatable("chart.ultimateskyblock.height." + h.word(), h.blocks());
        return h.about()
                ? Component.translatable("chart.ultimateskyblock.height.about", stepped)
                : stepped;
    }

    /** Every DOT_EVERY ticks per player, shows a waypoint to the nearest listed islet while the chart is held. */
    private static void dots(MinecraftServer server) {
        // Nothing runs on non-skyblock servers or with nobody online.
        if (!SkyblockState.isSkyblock(server)
                || server.getPlayerList().getPlayers().isEmpty()) return;
        try (var ignored = Perf.time("islets.signal")) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Players are spread across ticks by their entity id.
                if ((server.getTickCount() + player.getId()) % DOT_EVERY != 0) continue;
                boolean holds = !player.isSpectator() && player.isAlive()
                        && (player.getMainHandItem().is(ModItems.ISLET_CHART)
                        || player.getOffhandItem().is(ModItems.ISLET_CHART));
                // The hint deed fires whenever the chart is held, even where the Nether gate then
                // keeps the waypoint hidden.
                if (holds) Hints.deed(player, "chart_held");
                // Same rule as pages(): in the Nether the waypoint needs tier 4 or higher.
                if (holds && player.level() instanceof ServerLevel level
                        // same gate as the reading
                        && (level.dimension() != Level.NETHER
                                || TeamState.peek(level.getServer()).openTier() >= 4)) {
                    dot(player, level);
                } else {
                    // Not holding the chart, dead, spectating or gated out all remove any waypoint
                    // the player has.
                    unDot(player.getUUID());
                }
            }
            // Drop entries of players who are no longer online.
            if (!DOTS.isEmpty() && server.getTickCount() % DOT_EVERY == 0) {
                // Drops map entries whose UUID no longer resolves to an online player.
                DOTS.keySet().removeIf(u -> server.getPlayerList().getPlayer(u) == null);
            }
        }
    }

    /** Shows the player a waypoint to the nearest listed islet, reusing the current one when still valid. */
    private static void dot(ServerPlayer player, ServerLevel level) {
        BlockPos pos = player.blockPosition();
        IsletSites.survey(level, pos, SEARCH_CHUNKS);
        Optional<IsletSiteRules.Site> next = ChartRules.nearestListed(
                IsletSites.rulesSites(level), pos.getX(), pos.getZ(),
                TeamState.peek(level.getServer()).distinct(Keystones.ISLETS_VISITED));
        // The waypoint id is per player, and is used to check whether the player still has it
        // shown.
        String id = "islet/" + player.getUUID();
        if (next.isEmpty()) {
            unDot(player.getUUID());
            return;
        }
        IsletSiteRules.Site site = next.get();
        Dot held = DOTS.get(player.getUUID());
        // Keeps the current waypoint when it points at the same site and its handle is either
        // inert or still among the player's held waypoints. Otherwise a new waypoint is shown and
        // replaces the map entry.
        if (held != null && held.site().equals(site.id())
                && (held.handle().inert() || Waypoints
                        .held(player.getUUID()).contains(id))) return;
        DOTS.put(player.getUUID(), new Dot(site.id(),
                Waypoints.show(level, new BlockPos(site.x(), site.y(), site.z()), id, DOT_COLOUR,
                        List.of(player))));
    }

    private static void unDot(UUID player) {
        // Removing first and then hiding makes a second call for the same player do nothing.
        Dot held = DOTS.remove(player);
        if (held != null) Waypoints.hide(held.handle());
    }

    /**
     * Tier 5 "ghost ledger": nearby unvisited shells, then visited shells whose remains are lit.
     */
    private static List<PageBlock.Text> ghosts(ServerPlayer player, ServerLevel level, TeamState state) {
        // Holds keys in the key() format, compared against the chunk that contains each structure
        // hit.
        Set<String> visited = state.distinct("ghosts_visited");
        int radius = SkyblockConfig.get().ledgerRadius;
        List<PageBlock.Text> lines = new ArrayList<>();
        for (String shell : List.of("minecraft:swamp_hut", "minecraft:monument", "minecraft:pillager_outpost")) {
            HolderSet<Structure> set = structure(level, shell);
            if (set == null) continue;
            var hit = level.getChunkSource().getGenerator()
                    .findNearestMapStructure(level, set, player.blockPosition(), Math.max(1, radius / 16), false);
            if (hit == null || !hit.getFirst().atY(player.getBlockY()).closerThan(player.blockPosition(), radius)) continue;
            // This pass lists only unvisited shells; visited ones come in the second pass, and
            // only when lit.
            if (visited.contains(key(level, ChunkPos.containing(hit.getFirst())))) continue;
            lines.add(line(place(player, hit.getFirst(),
                    Component.translatable("chart.ultimateskyblock.ghost." + shell.substring(shell.indexOf(':') + 1)))));
        }
        // Visited shells whose remains are lit.
        for (String shell : List.of("minecraft:swamp_hut", "minecraft:monument", "minecraft:pillager_outpost")) {
            // Checking lit remains first avoids a structure search for shells with nothing lit.
            if (!litIn(level, shell)) continue;
            HolderSet<Structure> set = structure(level, shell);
            var hit = set == null ? null : level.getChunkSource().getGenerator()
                    .findNearestMapStructure(level, set, player.blockPosition(), Math.max(1, radius / 16), false);
            if (hit == null || !hit.getFirst().atY(player.getBlockY()).closerThan(player.blockPosition(), radius)
                    || !visited.contains(key(level, ChunkPos.containing(hit.getFirst())))) continue;
            lines.add(line(place(player, hit.getFirst(),
                    Component.translatable("chart.ultimateskyblock.ghost." + shell.substring(shell.indexOf(':') + 1)))
                    .append(Component.translatable("site.ultimateskyblock.lit"))));
        }
        // The ledger heading is always followed by at least one row.
        if (lines.isEmpty()) {
            lines.add(line(Component.translatable("chart.ultimateskyblock.none").withStyle(ChatFormatting.GRAY)));
        }
        return lines;
    }

    /** Whether any relit key names remains that belong to the given structure. */
    private static boolean litIn(ServerLevel level, String shell) {
        Set<String> relit = LoreState
                .peek(level.getServer()).data().relit();
        // An empty relit set short-circuits before the remains entries are scanned.
        if (relit.isEmpty()) return false;
        return RemainsData.entries().values().stream()
                .filter(r -> r.structure().equals(shell))
                .anyMatch(r -> relit.stream().anyMatch(k -> k.contains(":" + r.name() + ":")));
    }

    /** A row for the nearest structure of the set, if the generator finds one. */
    private static Optional<PageBlock.Text> nearest(ServerPlayer player, ServerLevel level,
            HolderSet<Structure> set, String component) {
        // structure() yields null for an id missing from the registry, and then no row is shown.
        if (set == null) return Optional.empty();
        var hit = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, set, player.blockPosition(), SEARCH_CHUNKS, false);
        return hit == null ? Optional.empty()
                : Optional.of(line(place(player, hit.getFirst(), Component.translatable(component))));
    }

    private static HolderSet<Structure> structure(ServerLevel level, String id) {
        // Wraps the single registered structure in a direct holder set; an unknown id gives null.
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, Identifier.parse(id)))
                .map(HolderSet::direct)
                .orElse(null);
    }

    /** The three nearest unvisited far sites, nearest first. */
    private static List<PageBlock.Text> far(ServerPlayer player, ServerLevel level) {
        var state = LoreState.peek(level.getServer());
        List<LoreData.FarSite> far = new ArrayList<>(state.data().farSites());
        // Drops sites whose key is in farVisited, then orders the rest by squared 3D distance to
        // the player's block.
        far.removeIf(f -> state.data().farVisited().contains(f.key()));
        far.sort(Comparator.comparingDouble(
                f -> new BlockPos(f.x(), f.y(), f.z()).distSqr(player.blockPosition())));
        List<PageBlock.Text> lines = new ArrayList<>();
        // At most three rows; an empty list gives none, and pages() then leaves out the heading.
        for (LoreData.FarSite site : far.subList(0, Math.min(3, far.size()))) {
            lines.add(line(place(player, new BlockPos(site.x() - 8, site.y(), site.z() - 8),
                    Component.translatable("far.ultimateskyblock." + site.kind()))));
        }
        return lines;
    }

    /** "ruins, 750 blocks, north-east" from the player's own spot. */
    private static MutableComponent place(ServerPlayer player, BlockPos pos, Component what) {
        // Adds back the 8 that callers subtract, so the measurement uses the site's own x,z.
        double dx = pos.getX() + 8 - player.getX();
        double dz = pos.getZ() + 8 - player.getZ();
        int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        String[] compass = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        // atan2(dx, -dz) puts north (-z) at 0° and increases clockwise; floorMod wraps negatives
        // into 0..7. Example: dx 100, dz -100 gives 45°, slice 1, "ne"; dx -100, dz 0 gives -90°,
        // which rounds to -2 and wraps to 6, "w".
        int slice = Math.floorMod(Math.round(Math.toDegrees(Math.atan2(dx, -dz)) / 45.0), 8);
        return Component.translatable("chart.ultimateskyblock.place", what, dist,
                Component.translatable("chart.ultimateskyblock.bearing." + compass[slice]));
    }
}
