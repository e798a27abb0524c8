/*
 * Places a per-kind kit of blocks and a decorated-pot cache at generated islet structures when a
 * player comes within the configured signal radius. It also plays timed ambient cues near islets,
 * sounds the copper lantern to nearby players, offers a one-time light hint, and rolls the cache
 * loot itself when the pot is broken. Kits come from lore/islet_kits.json as an immutable map
 * keyed by islet kind, and world positions are worked out from the islet's structure start in a
 * loaded chunk, then memoized in PLACED. Each server tick, pass picks due players and around walks
 * the sites in their dimension, choosing kit, cache, ambient and light by squared horizontal
 * distance. Block changes go through WorkQueue, with the QUEUED, CACHE_QUEUED and BUILDING sets
 * keeping an islet from being queued twice while a job is pending.
 */
package no.garnera.ultimateskyblock.callback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.lore.Scenes;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.jspecify.annotations.Nullable;

/**
 * Øyenes signaler: setter kit og cache-potte på plass når en spiller
 * kommer nær, spiller ambient-lyder, lar lykta gi lyd og viser
 * lys-hintet, og popper cache-lootet når potta knuses.
 */
public final class IsletSignals {

    /**
     * One kit block as an offset from the structure piece origin, unrotated, with the state to set
     * there.
     */
    private record KitCell(int x, int y, int z, BlockState state) {}

    /**
     * lantern holds an x, y, z offset in that order, and placed reads indices 0 to 2. cache is
     * null when the kit's JSON has no cache entry.
     */
    private record Kit(int[] lantern, List<KitCell> cells, @Nullable KitCell cache) {}

    /**
     * A kit cell moved into world coordinates, with its state already rotated to match the piece.
     */
    private record WorldCell(BlockPos pos, BlockState state) {}

    /**
     * World positions for one islet, stored in PLACED under the site id and reused until clear or
     * load empties PLACED.
     */
    private record Placed(BlockPos lantern, List<WorldCell> cells, @Nullable WorldCell cache) {}

    /** Kit lest fra lore/islet_kits.json, etter øyslag. */
    private static volatile Map<String, Kit> kits = Map.of();
    /** Utregnet plassering per øy-id, når chunken er lastet. */
    private static final Map<String, Placed> PLACED = new HashMap<>();
    /** Kit-jobber som ligger i køen — ikke legg samme øy inn to ganger. */
    private static final Set<String> QUEUED = new HashSet<>();
    /** Og cache-jobbene. */
    private static final Set<String> CACHE_QUEUED = new HashSet<>();
    /** Når en spiller tidligst kan spørres om lys-hintet igjen. */
    private static final Map<UUID, Long> HINT_ASKED = new HashMap<>();
    /**
     * Players for whom Hints.on reported the light hint as shown. Once a player is in this set,
     * light never asks for them again until clear.
     */
    private static final Set<UUID> HINT_SHOWN = new HashSet<>();
    /**
     * Number of kit jobs WorkQueue accepted; reset to zero by clear.
     */
    private static int submitted;
    /**
     * Number of cache jobs WorkQueue accepted; reset to zero by clear.
     */
    private static int cacheSubmitted;
    /**
     * Number of ambient cues actually emitted, not counting reschedules that stay silent.
     */
    private static int ambientPlayed;
    /**
     * Number of times light asked Hints.on to show the hint, whether or not it was shown.
     */
    private static int lightAsked;
    /** Overstyrer hjemøya i tester. */
    private static @Nullable BlockPos homeOverride;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private IsletSignals() {}

    /**
     * Kits load at server start and after every data-pack reload, runtime state is wiped on stop,
     * and pass runs at the end of each tick inside Features.guard under the key islet_scenes.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(IsletSignals::load);
        // The reload success flag is ignored, so load runs every time. If parsing fails, load logs
        // the error and keeps the previous kits.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
        ServerTickEvents.END_SERVER_TICK.register(server -> Features.guard("islet_scenes", () -> pass(server)));

        // Egen fase som kjører etter standardfasen.
        Identifier late = Identifier.fromNamespaceAndPath("ultimateskyblock", "islet_cache");
        // Orders the custom islet_cache phase after the default phase, so listeners registered in
        // the default phase see the break before spill does.
        PlayerBlockBreakEvents.BEFORE.addPhaseOrdering(Event.DEFAULT_PHASE, late);
        PlayerBlockBreakEvents.BEFORE.register(late, (level, player, pos, state, entity) -> {
            if (entity instanceof DecoratedPotBlockEntity pot && level instanceof ServerLevel server) {
                Features.guard("islet_scenes", () -> spill(server, player, pos, pot));
            }
            // Always returns true: this listener never cancels the break and only drops cache loot
            // as a side effect.
            return true;
        });
    }

    /**
     * Resets every runtime collection, counter and the test home override, and tells Scenes to
     * forget its deeds. kits is left as it is, so kit data survives a stop and restart of the
     * server object.
     */
    public static void clear() {
        PLACED.clear();
        QUEUED.clear();
        BUILDING.clear();
        NO_START.clear();
        CACHE_QUEUED.clear();
        AMBIENT.clear();
        HINT_ASKED.clear();
        HINT_SHOWN.clear();
        Scenes.forgetDeeds();
        submitted = 0;
        cacheSubmitted = 0;
        ambientPlayed = 0;
        lightAsked = 0;
        homeOverride = null;
    }

    public static int submitted() {
        return submitted;
    }

    public static int cacheSubmitted() {
        return cacheSubmitted;
    }

    /**
     * Øycachens blokkpos, eller null til chunken er lastet og når
     * kiten ikke har noen cache.
     */
    public static @Nullable BlockPos cacheAt(ServerLevel level, String isletId) {
        // Uses placed rather than placedReady, so the position is worked out right away on the
        // caller's thread when the islet's chunk is loaded.
        IsletSitesData.Site site = site(level.getServer(), isletId);
        Placed placed = site == null ? null : placed(level, site);
        return placed == null || placed.cache() == null ? null : placed.cache().pos();
    }

    /** Antall ganger lys-hintet er forsøkt vist. */
    public static int lightAsked() {
        return lightAsked;
    }

    /** Overstyrer hjemøya for tester; null bruker den ekte igjen. */
    public static void homeForTests(@Nullable BlockPos home) {
        homeOverride = home;
    }

    /** Antall spilte ambient-lyder. */
    public static int ambientPlayed() {
        return ambientPlayed;
    }

    /** Neste ambient-tick per øy, synlig for tester. */
    public static Map<String, Long> ambientDue() {
        return Map.copyOf(AMBIENT);
    }

    /** Sann når øyas lykt står i denne verdenen. */
    public static boolean lit(ServerLevel level, String isletId) {
        IsletSitesData.Site site = site(level.getServer(), isletId);
        if (site == null) return false;
        // Site ids begin with the dimension identifier and a colon, so an islet in another
        // dimension returns false before any of this level's chunks are looked at.
        if (!isletId.startsWith(level.dimension().identifier() + ":")) return false; // feil verden
        Placed placed = placed(level, site);
        // The chunk must be loaded before the block is read, so an unloaded lantern reports false.
        return placed != null && level.hasChunkAt(placed.lantern()) && isLantern(level.getBlockState(placed.lantern()));
    }

    private static boolean isLantern(BlockState state) {
        // Any block in the COPPER_LANTERN set counts as a lantern, not just one variant.
        return Blocks.COPPER_LANTERN.asList().contains(state.getBlock());
    }

    private static IsletSitesData.@Nullable Site site(MinecraftServer server, String id) {
        // Scans every known site in order, returns the first with a matching id, and returns null
        // when none matches.
        for (IsletSitesData.Site site : IsletSites.peek(server).data().sites()) {
            if (site.id().equals(id)) return site;
        }
        return null;
    }

    private static boolean active(MinecraftServer server) {
        // All three conditions must hold. The queued jobs check it again when they run, because
        // the config or world can change between queuing and running.
        return SkyblockConfig.get().isletScenesEnabled
                && Features.flag("islet_scenes")
                && SkyblockState.isSkyblock(server);
    }

    /**
     * A missing resource is skipped silently. The JSON is an object "kits" mapping each kind to a
     * lantern array, a cells array of objects with pos and state, and an optional cache object
     * with the same shape. Block states are parsed against the block registry with NBT not
     * allowed.
     */
    static void load(MinecraftServer server) {
        server.getResourceManager()
                .getResource(
                        Identifier.fromNamespaceAndPath("ultimateskyblock", "lore/islet_kits.json"))
                .ifPresent(resource -> {
                    try (Reader reader = resource.openAsReader()) {
                        JsonObject json =
                                JsonParser.parseReader(reader).getAsJsonObject();
                        Map<String, Kit> loaded = new HashMap<>();
                        for (var e : json.getAsJsonObject("kits").entrySet()) {
                            JsonObject kit = e.getValue().getAsJsonObject();
                            int[] lantern = ints(kit.getAsJsonArray("lantern"));
                            List<KitCell> cells = new ArrayList<>();
                            for (JsonElement c : kit.getAsJsonArray("cells")) {
                                int[] pos = ints(c.getAsJsonObject().getAsJsonArray("pos"));
                                BlockState state = BlockStateParser.parseForBlock(
                                                BuiltInRegistries.BLOCK,
                                                c.getAsJsonObject()
                                                        .get("state")
                                                        .getAsString(),
                                                false)
                                        .blockState();
                                cells.add(new KitCell(pos[0], pos[1], pos[2], state));
                            }
                            KitCell cache = null;
                            if (kit.has("cache")) {
                                JsonObject c = kit.getAsJsonObject("cache");
                                int[] pos = ints(c.getAsJsonArray("pos"));
                                cache = new KitCell(
                                        pos[0],
                                        pos[1],
                                        pos[2],
                                        BlockStateParser.parseForBlock(
                                                        BuiltInRegistries.BLOCK,
                                                        c.get("state").getAsString(),
                                                        false)
                                                .blockState());
                            }
                            // Copies the cell list so a stored Kit cannot change after loading.
                            loaded.put(e.getKey(), new Kit(lantern, List.copyOf(cells), cache));
                        }
                        // The new map is published in one volatile write. PLACED and NO_START are
                        // then cleared, because their results were built from the old kits.
                        kits = Map.copyOf(loaded);
                        PLACED.clear();
                        NO_START.clear();
                    } catch (IOException | RuntimeException | CommandSyntaxException ex) {
                        UltimateSkyblock.LOGGER.error("Could not read lore/islet_kits.json", ex);
                    }
                });
    }

    /**
     * Converts each element with getAsInt, which throws on a non-number; load catches that as a
     * RuntimeException.
     */
    private static int[] ints(JsonArray array) {
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsInt();
        return out;
    }

    /** De plasserte cellene (pos, state). */
    public static List<Map.Entry<BlockPos, BlockState>> kitCells(ServerLevel level, String isletId) {
        // Returns a new list, which is empty when the site is unknown, its kind has no kit, its
        // chunk is not loaded, or no matching structure start exists.
        IsletSitesData.Site site = site(level.getServer(), isletId);
        Placed placed = site == null ? null : placed(level, site);
        List<Map.Entry<BlockPos, BlockState>> out = new ArrayList<>();
        if (placed != null) for (WorldCell cell : placed.cells()) out.add(Map.entry(cell.pos(), cell.state()));
        return out;
    }

    /** Lyktas blokkpos, eller null til plasseringen er kjent. */
    public static @Nullable BlockPos lanternAt(ServerLevel level, String isletId) {
        IsletSitesData.Site site = site(level.getServer(), isletId);
        Placed placed = site == null ? null : placed(level, site);
        // Null until placed can resolve the islet, which needs a known site, a kit for its kind
        // and a loaded chunk with the structure start.
        return placed == null ? null : placed.lantern();
    }

    /** Kit-slagene datapakken kjenner. */
    public static Set<String> kinds() {
        // This is the key set of an immutable map, so callers cannot change it.
        return kits.keySet();
    }

    /**
     * Regner ut kitens plassering fra øyas strukturstart i den lastede
     * chunken, rotert og flyttet som strukturbiten.
     */
    private static @Nullable Placed placed(ServerLevel level, IsletSitesData.Site site) {
        // Once a placement is found it is returned from PLACED without looking at the chunk again.
        Placed known = PLACED.get(site.id());
        if (known != null) {
            return known;
        }
        Kit kit = kits.get(site.kind());
        // chunkOf turns the site id into chunk x and z. When it gives null, there is nothing to
        // look up.
        int[] chunk = IsletSignalRules.chunkOf(site.id());
        if (kit == null || chunk == null) {
            return null;
        }
        // getChunkNow returns null instead of loading the chunk, so this lookup never forces a
        // load and a later call can try again.
        ChunkAccess loaded = level.getChunkSource().getChunkNow(chunk[0], chunk[1]);
        if (loaded == null) {
            return null;
        }
        // Only a valid start of the islet structure type whose own chunk equals the id's chunk is
        // used. Within it, the first PoolElementStructurePiece decides the placement and later
        // pieces are ignored.
        for (StructureStart start : loaded.getAllStarts().values()) {
            if (start.isValid()
                    && start.getStructure().type() == IsletStructure.TYPE
                    && start.getChunkPos().x() == chunk[0]
                    && start.getChunkPos().z() == chunk[1]) {
                for (var piece : start.getPieces()) {
                    if (piece instanceof PoolElementStructurePiece pool) {
                        // Only the rotation is set, so mirroring is none and the pivot is the
                        // template origin. With CLOCKWISE_90 a cell at (2, 1, 5) becomes (-5, 1,
                        // 2), and a piece at (100, 64, 200) then puts it at (95, 65, 202).
                        StructurePlaceSettings settings =
                                new StructurePlaceSettings().setRotation(pool.getRotation());
                        List<WorldCell> cells = new ArrayList<>();
                        for (KitCell cell : kit.cells()) {
                            cells.add(new WorldCell(
                                    StructureTemplate.calculateRelativePosition(
                                                    settings,
                                                    new BlockPos(cell.x(), cell.y(), cell.z()))
                                            .offset(pool.getPosition()),
                                    cell.state().rotate(pool.getRotation())));
                        }
                        BlockPos lantern = StructureTemplate.calculateRelativePosition(
                                        settings,
                                        new BlockPos(
                                                kit.lantern()[0], kit.lantern()[1], kit.lantern()[2]))
                                .offset(pool.getPosition());
                        WorldCell cache = kit.cache() == null
                                ? null
                                : new WorldCell(
                                        StructureTemplate.calculateRelativePosition(
                                                        settings,
                                                        new BlockPos(
                                                                kit.cache().x(),
                                                                kit.cache().y(),
                                                                kit.cache().z()))
                                                .offset(pool.getPosition()),
                                        kit.cache().state().rotate(pool.getRotation()));
                        Placed placed = new Placed(lantern, List.copyOf(cells), cache);
                        PLACED.put(site.id(), placed);
                        return placed;
                    }
                }
            }
        }
        // Nothing found is not memoized here. placedReady records that case in NO_START instead.
        return null;
    }

    /** Øyer med en utregning i køen. */
    private static final Set<String> BUILDING = new HashSet<>();
    /** Øyer der chunken var lastet, men ingen strukturstart fantes. */
    private static final Set<String> NO_START = new HashSet<>();

    /**
     * Som placed(), men utregningen legges i arbeidskøen; gir null til
     * den er ferdig.
     */
    private static @Nullable Placed placedReady(ServerLevel level, IsletSitesData.Site site) {
        // While a build is pending, or after one found no start, this returns whatever PLACED
        // holds, which is null in both cases. NO_START is emptied only by clear or load, so such
        // islets are not retried before then.
        Placed known = PLACED.get(site.id());
        if (known != null || BUILDING.contains(site.id()) || NO_START.contains(site.id())) return known;
        if (kits.get(site.kind()) == null) return null;
        int[] chunk = IsletSignalRules.chunkOf(site.id());
        if (chunk == null) return null;
        // The job is only queued while the chunk is loaded now. Otherwise a later pass tries
        // again.
        if (level.getChunkSource().getChunkNow(chunk[0], chunk[1]) == null) return null;
        // Marked before submitting because around calls kit, cache and light for the same site in
        // one pass, and each calls placedReady. This mark keeps that to a single job.
        BUILDING.add(site.id());
        Runnable build = () -> {
            try {
                int[] at = IsletSignalRules.chunkOf(site.id());
                // On success placed has already stored the result in PLACED, so nothing more is
                // needed.
                if (placed(level, site) != null) return;
                // Chunken kan være losset igjen; prøv da senere.
                if (at == null || level.getChunkSource().getChunkNow(at[0], at[1]) == null) return;
                // The chunk was loaded but held no matching start, so no more jobs are queued for
                // this islet.
                NO_START.add(site.id());
            } finally {
                // The mark is removed even if placed throws, so a later pass can queue the islet
                // again.
                BUILDING.remove(site.id());
            }
        };
        // When WorkQueue does not accept the job, the BUILDING mark is undone so the next pass can
        // try again.
        if (!WorkQueue.submit(IsletSignals.class, 400, build)) {
            BUILDING.remove(site.id());
            return null;
        }
        // Returns null even when the job was accepted; callers get the placement on a later pass,
        // once the job has filled PLACED.
        return null;
    }

    /** Neste ambient-tick per øy. */
    private static final Map<String, Long> AMBIENT = new HashMap<>();

    /**
     * Nothing runs while the feature is inactive or nobody is online. Spectators are skipped, and
     * IsletSignalRules.due decides from the entity id and tick count which players are handled
     * this tick.
     */
    private static void pass(MinecraftServer server) {
        if (!active(server) || server.getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        final int tick = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || !IsletSignalRules.due(player.getId(), tick)) {
                continue;
            }
            if (!(player.level() instanceof ServerLevel level)) {
                continue;
            }
            // All work for this player is timed under islets.signal, and the timer closes when
            // around returns.
            try (Perf.Timer scope = Perf.time("islets.signal")) {
                around(server, level, player);
            }
        }
    }

    private static void around(MinecraftServer server, ServerLevel level, ServerPlayer player) {
        SkyblockConfig config = SkyblockConfig.get();
        // The radius is squared so it can be compared with squared distances without a square
        // root; a radius of 48 gives 2304.
        double signal = (double) config.isletSignalRadius * config.isletSignalRadius;
        // Hvor langt unna lykta kan sees.
        double seen = 128.0 * 128.0;
        boolean night = Horrors.night(server);
        BlockPos home = homeOverride != null ? homeOverride : SkyblockState.peek(server).island();
        // Offsets are taken from the centre of the home block, and only x and z are passed to
        // onHome.
        boolean onHome =
                home != null && IsletSignalRules.onHome(player.getX() - home.getX() - 0.5, player.getZ() - home.getZ() - 0.5);
        double ambient = (double) config.isletAmbientRadius * config.isletAmbientRadius;
        IsletSitesData data = IsletSites.peek(server).data();
        String prefix = level.dimension().identifier() + ":";
        for (IsletSitesData.Site site : data.sites()) {
            // Estimated sites and sites whose id has another dimension's prefix are skipped.
            if (site.estimated() || !site.id().startsWith(prefix)) {
                continue; // anslåtte punkter og andre verdener
            }
            // Distance is horizontal only and ignores height. A player at (10.5, 4.5) and a site
            // at (6, 1) give dx 4, dz 3 and d2 25.
            double dx = player.getX() - (site.x() + 0.5);
            double dz = player.getZ() - (site.z() + 0.5);
            double d2 = dx * dx + dz * dz;
            // Sites beyond both the signal radius and 128 blocks are skipped, so an ambient radius
            // larger than both never plays its extra range.
            if (d2 > Math.max(signal, seen)) {
                continue;
            }
            // signalled and cached in the site data stop kit and cache from being called again
            // once each has been recorded.
            if (d2 <= signal
                    && !data.signalled().contains(site.id())) {
                kit(server, level, site);
            }
            if (d2 <= signal && !data.cached().contains(site.id())) {
                cache(server, level, site);
            }
            if (d2 <= ambient) {
                ambient(level, site);
            }
            // Hintet vises bare om natta, fra hjemøya, for øyer som ikke er besøkt.
            light(server, level, player, site, d2, night && onHome && !IsletProximity.visited(server, site.id()));
        }
    }

    /** Setter kiten på plass, eller noterer signalet hvis den alt står. */
    private static void kit(MinecraftServer server, ServerLevel level, IsletSitesData.Site site) {
        // On the first nearby pass this usually only queues the placement work and returns null,
        // so the kit follows on a later pass.
        Placed placed = placedReady(level, site);
        if (placed == null || QUEUED.contains(site.id())
                || !placed.cells().stream().allMatch(c -> level.hasChunkAt(c.pos()))) {
            return;
        }
        // stands is true when any cell already holds its block type; block state properties are
        // not compared. When needsKit says no kit is needed, the site is only recorded as
        // signalled.
        boolean stands = placed.cells().stream().anyMatch(c -> level.getBlockState(c.pos()).is(c.state().getBlock()));
        if (!IsletSignalRules.needsKit(false, stands)) {
            record(server, site.id());
            return;
        }
        // QUEUED is set only when the job is accepted, and place clears it when it runs.
        if (WorkQueue.submit(IsletSignals.class, 400, () -> place(level, site, placed))) {
            QUEUED.add(site.id());
            submitted++;
        }
    }

    /** Setter cache-potta på plass, eller noterer cachen hvis potta alt står. */
    private static void cache(MinecraftServer server, ServerLevel level, IsletSitesData.Site site) {
        // Kits without a cache entry have nothing to place here.
        Placed placed = placedReady(level, site);
        if (placed == null || placed.cache() == null) {
            return;
        }
        WorldCell cell = placed.cache();
        if (CACHE_QUEUED.contains(site.id()) || !level.hasChunkAt(cell.pos())) {
            return;
        }
        // Any decorated pot at the spot counts, whatever its loot table.
        if (level.getBlockState(cell.pos()).is(Blocks.DECORATED_POT)) {
            // Potta står alt: bare noter cachen.
            IsletSites.get(server).update(b -> b.cache(site.id()));
            return;
        }
        // CACHE_QUEUED is set only when the job is accepted, and placeCache clears it when it
        // runs.
        if (WorkQueue.submit(IsletSignals.class, 400, () -> placeCache(level, site, cell))) {
            CACHE_QUEUED.add(site.id());
            cacheSubmitted++;
        }
    }

    /** Setter potta med øyslagets loottabell; cachen noteres uansett. */
    private static void placeCache(ServerLevel level, IsletSitesData.Site site, WorldCell cell) {
        // The queued mark is cleared first, so an early return below still lets a later pass queue
        // again. Those early returns leave the cache unrecorded.
        CACHE_QUEUED.remove(site.id());
        MinecraftServer server = level.getServer();
        if (!active(server) || !level.hasChunkAt(cell.pos())) {
            return;
        }
        try (Perf.Timer scope = Perf.time("islets.signal")) {
            BlockState there = level.getBlockState(cell.pos());
            // The pot is only set on a block whose top face is sturdy. Without that support the
            // cache is still recorded at the end, so this spot never gets a pot later.
            boolean stands = level.hasChunkAt(cell.pos().below())
                    && level.getBlockState(cell.pos().below())
                            .isFaceSturdy(level, cell.pos().below(), Direction.UP);
            // && binds tighter than ||, so the pot goes into air, or into a replaceable block that
            // holds no fluid.
            if (stands && (there.isAir() || there.canBeReplaced() && there.getFluidState().isEmpty())) {
                // UPDATE_CLIENTS sends the change to clients without the neighbour-update flag.
                level.setBlock(cell.pos(), cell.state(), Block.UPDATE_CLIENTS);
                // The table id is ultimateskyblock:islet_cache/ followed by the kind, so a site of
                // kind reef gets ultimateskyblock:islet_cache/reef.
                RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), cell.pos(), ResourceKey.create(
                        Registries.LOOT_TABLE,
                        Identifier.fromNamespaceAndPath(
                                "ultimateskyblock", "islet_cache/" + site.kind())));
            }
            // Recorded whether or not a pot was set, so cache is not called again for this site.
            IsletSites.get(server).update(b -> b.cache(site.id()));
        }
    }

    /**
     * Ruller og popper lootet fra en øycache-potte selv, og tømmer
     * pottas loottabell.
     */
    private static void spill(ServerLevel level, Player player, BlockPos pos, DecoratedPotBlockEntity pot) {
        // A pot without a loot table, a creative-mode breaker or an inactive feature leaves the
        // break alone.
        ResourceKey<LootTable> key = pot.getLootTable();
        if (key == null || player.isCreative() || !active(level.getServer())) {
            return;
        }
        // Only tables under the mod's islet_cache/ path are rolled here, so other pots keep their
        // normal behaviour.
        if (!key.identifier().getNamespace().equals("ultimateskyblock")
                || !key.identifier().getPath().startsWith("islet_cache/")) {
            return;
        }
        // The roll uses the chest parameter set, with its origin at the block centre and the
        // breaking player as the optional this-entity.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withOptionalParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.CHEST);
        // The pot's stored loot seed is passed to the roll together with these parameters.
        List<ItemStack> items = level.getServer()
                .reloadableRegistries()
                .getLootTable(key)
                .getRandomItems(params, pot.getLootTableSeed());
        // The table is cleared before the items drop, so the pot no longer carries a table once
        // its loot has been rolled here.
        pot.setLootTable(null);
        for (ItemStack stack : items) {
            Block.popResource(level, pos, stack);
        }
        // The counter is tied to the player only when the breaker is a ServerPlayer; otherwise
        // null is passed.
        Telemetry.count(level.getServer(), player instanceof ServerPlayer who ? who : null, "islets.cache", 1L);
    }

    /**
     * Marks the site as signalled in the IsletSites data, which around checks before calling kit
     * again.
     */
    private static void record(MinecraftServer server, String id) {
        IsletSites.get(server).update(b -> b.signal(id));
    }

    /**
     * The queued mark is cleared first, so a later pass can queue the islet again after an early
     * return.
     */
    private static void place(ServerLevel level, IsletSitesData.Site site, Placed placed) {
        QUEUED.remove(site.id());
        MinecraftServer server = level.getServer();
        // Checked again because the feature or chunk loading can change between queuing and
        // running. Returning here leaves the site unrecorded, so it can be retried.
        if (!active(server) || !placed.cells().stream().allMatch(c -> level.hasChunkAt(c.pos()))) {
            return;
        }
        try (Perf.Timer scope = Perf.time("islets.signal")) {
            for (WorldCell cell : placed.cells()) {
                BlockState there = level.getBlockState(cell.pos());
                // Bare luft eller erstattbare blokker uten væske overskrives.
                if (there.isAir() || there.canBeReplaced() && there.getFluidState().isEmpty()) {
                    level.setBlock(cell.pos(), cell.state(), Block.UPDATE_CLIENTS);
                }
            }
            // Recorded even if every cell was occupied and nothing was set, so the kit is
            // attempted only once.
            record(server, site.id());
            Telemetry.note(server, "islets_signal", site.kind(), null);
        }
    }

    /**
     * Sites whose band has no cue stay silent and are never scheduled.
     */
    private static void ambient(ServerLevel level, IsletSitesData.Site site) {
        Signals.Cue cue = ambientCue(Bands.bandOf(site.kind()));
        if (cue == null) {
            return;
        }
        long now = level.getGameTime();
        int[] range = SkyblockConfig.get().isletAmbientTicks;
        Long next = AMBIENT.get(site.id());
        // Ukjent eller utgått tidspunkt: bare planlegg, ikke spill.
        boolean fresh = next == null || now - next > (long) range[1];
        if (fresh || IsletSignalRules.ambientDue(now, next)) {
            AMBIENT.put(
                    site.id(), IsletSignalRules.nextAmbient(now, level.getRandom().nextDouble(), range[0], range[1]));
            if (!fresh) {
                // The cue is sent from the site's own origin block, not from the kit or lantern.
                Signals.emitWithin(level, new BlockPos(site.x(), site.y(), site.z()), Signals.Tier.MINOR, cue);
                ambientPlayed++;
                Telemetry.count(level.getServer(), "islets.ambient", 1L);
            }
        }
    }

    /**
     * Each known band maps to the cue key islet.ambient.<band>; any other band gives null, which
     * means no ambient sound.
     */
    private static Signals.@Nullable Cue ambientCue(String band) {
        return switch (band) {
            case "miners" -> Signals.cue("islet.ambient.miners");
            case "marsh_witches" -> Signals.cue("islet.ambient.marsh_witches");
            case "quiet_ones" -> Signals.cue("islet.ambient.quiet_ones");
            case "road_builders" -> Signals.cue("islet.ambient.road_builders");

            case "first_crew" -> Signals.cue("islet.ambient.first_crew");

            case "lake_folk" -> Signals.cue("islet.ambient.lake_folk");
            case "tide_keepers" -> Signals.cue("islet.ambient.tide_keepers");
            case "tenders" -> Signals.cue("islet.ambient.tenders");
            case "nether_wardens" -> Signals.cue("islet.ambient.nether_wardens");
            default -> null;
        };
    }

    /**
     * Lar en tent lykt gi lyd til spilleren i nærheten, og viser
     * lys-hintet én gang når lykta kan sees.
     */
    private static void light(
            MinecraftServer server, ServerLevel level, ServerPlayer player, IsletSitesData.Site site, double d2, boolean mayShow) {
        // Shares the placement with kit and cache, so it stays quiet until the placement is known
        // and a lantern block stands at its spot.
        Placed placed = placedReady(level, site);
        if (placed == null || !level.hasChunkAt(placed.lantern())
                || !isLantern(level.getBlockState(placed.lantern()))) {
            return;
        }
        // Uses three-dimensional distance to the lantern's centre, so any player within 24 blocks
        // hears the signal on every pass handled for them.
        if (player.distanceToSqr(
                        placed.lantern().getX() + 0.5, placed.lantern().getY() + 0.5, placed.lantern().getZ() + 0.5)
                <= 24.0 * 24.0) {
            Signals.emitTo(player, placed.lantern(), Signals.Tier.MINOR, Signals.cue("islet.signal"));
        }
        UUID who = player.getUUID();
        long now = level.getGameTime();
        // The hint needs the caller's night, home and unvisited condition, lightSeen on the
        // horizontal distance to the site, no earlier success for this player, and an elapsed
        // wait.
        if (mayShow
                && IsletSignalRules.lightSeen(Math.sqrt(d2))
                && !HINT_SHOWN.contains(who)
                && now >= HINT_ASKED.getOrDefault(who, 0L)) {
            // Spør igjen tidligst om 200 ticks om hintet ikke ble vist.
            HINT_ASKED.put(who, now + 200L);
            // Counts each attempt, including ones where Hints.on reports the hint as not shown.
            lightAsked++;
            boolean shown = Hints.on(player, "islet_light_seen");
            // Only a shown hint is remembered. Otherwise the player is asked again once the
            // 200-tick wait has passed.
            if (shown) HINT_SHOWN.add(who);
        }
    }
}
