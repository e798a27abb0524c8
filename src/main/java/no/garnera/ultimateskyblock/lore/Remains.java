/*
 * Lays ghost scenes from RemainsData at structures seen as chunks load. scan notes each matching
 * structure start in NOTED. Every 20 ticks in a skyblock world, tick hands a noted site to
 * WorkQueue once a living, non-spectating player is near and the area is loaded. place then lays
 * the template, records the site in LoreState, moves it to PLACED and calls each listener. Sites
 * the save already records go straight to PLACED, which is how PLACED refills after a restart. All
 * three maps use the key "site|entry name" and are cleared when the server stops.
 */
package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.progress.IsletChart;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Ghost scenes noticed as structure chunks load and placed once a crewmate comes near.
 */
public final class Remains {
    /** Ticks between placement checks. */
    private static final int EVERY = 20;
    /** Radius within which a crewmate hears the discovery cue. */
    private static final int NEAR_CUE = 48;
    /**
     * Cap on pending sites: once it is reached, scan notes nothing new until tick drains some.
     */
    private static final int MAX_NOTED = 512;

    /** Everything needed to find a laid scene again. */
    public record Placed(ServerLevel level, RemainsData.Entry entry, BlockPos origin, BoundingBox box) {}

    /** Stages hang their own attention on a scene the moment it lands; Remains stays theirs alone. */
    public interface Listener {
        void placed(Placed placement);
    }

    /**
     * A noted site holds its dimension, its site key without the entry name, its entry and the box
     * to place in. For strongholds that box is the matching piece's box.
     */
    record Start(ResourceKey<Level> dim, String key, RemainsData.Entry entry, BoundingBox box) {}

    private static final Map<String, Start> NOTED = new LinkedHashMap<>();
    /**
     * Delay after a deferred placement: 200 ticks is ten seconds at the normal twenty ticks per
     * second.
     */
    private static final int RETRY_TICKS = 200;
    /** What this world has laid, by site. */
    private static final Map<String, Start> PLACED = new LinkedHashMap<>();
    /** Tick before which a deferred site is not tried again. */
    private static final Map<String, Long> RETRY = new HashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private Remains() {
    }


    public static void register() {
        AirOnlyProcessor.register();
        RemainsData.register();
        // Every loaded chunk is scanned, newly generated or not, so a site is noticed whenever its
        // chunk comes into memory.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) ->
                Features.guard("islet_scenes", () -> scan(level, chunk)));
        ServerTickEvents.END_SERVER_TICK.register(Remains::tick);
        // The maps are static, so without this a world opened later in the same process would
        // inherit another world's sites.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { NOTED.clear(); RETRY.clear(); PLACED.clear(); });
    }


    /** Every non-stronghold scene this world has laid, whether or not anyone has walked in yet. */
    public static List<Placed> placed(MinecraftServer server) {
        List<Placed> out = new ArrayList<>();
        for (Start start : PLACED.values()) {
            // A site is skipped when its dimension or template can't be found. The origin is
            // recomputed by centring, which matches how non-stronghold scenes are laid.
            ServerLevel level = server.getLevel(start.dim);
            StructureTemplate template = server.getStructureTemplateManager()
                    .get(Identifier.parse(start.entry.template())).orElse(null);
            if (level == null || template == null || start.entry.stronghold()) {
                continue;
            }
            out.add(new Placed(level, start.entry, originFor(start.entry, start.box, template.getSize()), start.box));
        }
        return out;
    }

    /** A laid site's level and bounds. */
    public record Site(ServerLevel level, BoundingBox box) {}

    /** Every non-stronghold site this world has laid. */
    public static List<Site> sites(MinecraftServer server) {
        List<Site> out = new ArrayList<>();
        // Needs no template, so a site whose template is missing still appears here, though placed
        // leaves it out.
        for (Start start : PLACED.values()) {
            ServerLevel level = server.getLevel(start.dim);
            if (level != null && !start.entry.stronghold()) {
                out.add(new Site(level, start.box));
            }
        }
        return out;
    }

    /** Origin of the laid scene with this key, or null when unknown or a stronghold. */
    public static @Nullable BlockPos originOf(MinecraftServer server, String key) {
        return originIn(PLACED, key, entry -> {
            StructureTemplate template = server.getStructureTemplateManager()
                    .get(Identifier.parse(entry.template())).orElse(null);
            return template == null ? null : template.getSize();
        });
    }

    /** Origin of the first non-stronghold site with {@code key}, given the template size for its entry. */
    static @Nullable BlockPos originIn(Map<String, Start> placed, String key,
            Function<RemainsData.Entry, @Nullable Vec3i> size) {
        // Only the first site with the key is tried, in PLACED's insertion order. If its template
        // size is unknown the result is null, even when a later entry at the same site would
        // resolve.
        for (Start start : placed.values()) {
            if (start.key.equals(key) && !start.entry.stronghold()) {
                Vec3i extent = size.apply(start.entry);
                return extent == null ? null : originFor(start.entry, start.box, extent);
            }
        }
        return null;
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Ruins are noticed as their chunks load, not by searching the world. Strongholds with a
     * matching entry are always taken; other structures only when tagged as ghost sites.
     */
    public static void scan(ServerLevel level, ChunkAccess chunk) {
        if (!SkyblockConfig.get().isletScenesEnabled || NOTED.size() >= MAX_NOTED) {
            return;
        }
        for (Map.Entry<Structure, StructureStart> e : chunk.getAllStarts().entrySet()) {
            StructureStart start = e.getValue();
            if (!start.isValid()) {
                continue;
            }
            Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(e.getKey());
            // The ghost tag is checked on the structure's registry holder and decides which
            // entries may match.
            RemainsData.Entry entry = id == null ? null
                    : entryFor(id.toString(), level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                            .wrapAsHolder(e.getKey()).is(IsletChart.GHOSTS_TAG));
            if (entry == null) {
                continue;
            }
            ChunkPos at = start.getChunkPos();
            // The key uses the start's chunk position, so one structure maps to one site key in
            // its dimension.
            String key = RemainsRules.key(level.dimension().identifier().toString(), at.x(), at.z());
            // A stronghold whose pieces lack the named one gives a null box and is not noted.
            BoundingBox box = entry.stronghold() ? portalRoom(start, entry.piece()) : start.getBoundingBox();
            // The first noting is kept. A site laid earlier this session is noted again on reload,
            // only for tick to move it to PLACED.
            if (box != null && !NOTED.containsKey(key + "|" + entry.name())) {
                NOTED.put(key + "|" + entry.name(), new Start(level.dimension(), key, entry, box));
            }
        }
    }

    /**
     * Entries are tried in name order and the first match wins. Without the ghost tag, only
     * stronghold entries can match.
     */
    private static RemainsData.@Nullable Entry entryFor(String structure, boolean ghost) {
        for (RemainsData.Entry entry : RemainsData.entries().values()) {
            if (entry.structure().equals(structure) && (ghost || entry.stronghold())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the box of the first piece whose registered type id equals the entry's piece string,
     * or null.
     */
    private static @Nullable BoundingBox portalRoom(StructureStart start, String piece) {
        for (StructurePiece p : start.getPieces()) {
            Identifier id = BuiltInRegistries.STRUCTURE_PIECE.getKey(p.getType());
            if (id != null && id.toString().equals(piece)) {
                return p.getBoundingBox();
            }
        }
        return null;
    }

    private static void tick(MinecraftServer server) {
        // Runs on every twentieth tick, only in a skyblock world and only while sites are pending.
        if (server.getTickCount() % EVERY != 0 || NOTED.isEmpty() || !SkyblockState.isSkyblock(server)) {
            return;
        }
        Features.guard("islet_scenes", () -> {
            try (var scope = Perf.time("lore.tick")) {
            int radius = SkyblockConfig.get().remainsRevealRadius;
            LoreState state = LoreState.get(server);
            for (Start start : List.copyOf(NOTED.values())) {
                ServerLevel level = server.getLevel(start.dim);
                if (level == null) {
                    // A site in a dimension the server no longer has is dropped for this session.
                    NOTED.values().remove(start);
                    continue;
                }
                // The save says this site is already laid, so it is recorded in PLACED and not
                // placed again.
                if (state.data().remains().contains(start.key + "|" + start.entry.name())) {
                    PLACED.put(start.key + "|" + start.entry.name(), start);
                    NOTED.values().remove(start);
                    continue;
                }
                // Waits until any retry time has passed, a crewmate is within the reveal radius
                // and the needed chunks are loaded. If any check fails, the site stays noted for
                // the next check.
                if (RETRY.getOrDefault(start.key + "|" + start.entry.name(), 0L) > server.getTickCount()
                        || !crewmateNear(level, start.box, radius) || !loaded(level, start)) {
                    continue;
                }
                // With WRITE_CAP at 4096, this is always 512.
                int volume = Math.min(RemainsRules.WRITE_CAP, 512);
                // Removed from NOTED only when submit returns true; otherwise the site is tried
                // again on the next check.
                if (WorkQueue.submit(Remains.class, volume, () -> place(level, start))) {
                    NOTED.values().remove(start);
                }
            }
            }
        });
    }

    /** The ruin must be generated in full or not at all; spawning beside absent ground is worse than waiting. */
    private static boolean loaded(ServerLevel level, Start start) {
        // A stronghold needs its room box plus one block on each horizontal side. Any other site
        // needs the area 12 blocks each way from its box centre: centre (100, 64, 200) needs x 88
        // to 112 and z 188 to 212.
        if (start.entry.stronghold()) {
            return level.hasChunksAt(
                    new BlockPos(start.box.minX() - 1, start.box.minY(), start.box.minZ() - 1),
                    new BlockPos(start.box.maxX() + 1, start.box.maxY(), start.box.maxZ() + 1));
        }
        return level.hasChunksAt(start.box.getCenter().offset(-12, 0, -12), start.box.getCenter().offset(12, 0, 12));
    }

    private static void again(MinecraftServer server, Start start) {
        String key = start.key + "|" + start.entry.name();
        // putIfAbsent keeps an existing noting, and the retry time is set 200 ticks ahead of now.
        NOTED.putIfAbsent(key, start);
        RETRY.put(key, server.getTickCount() + (long) RETRY_TICKS);
    }

    /** A crewmate, living and not spectating, within the horizontal radius of the box centre. */
    private static boolean crewmateNear(ServerLevel level, BoundingBox box, int radius) {
        BlockPos centre = box.getCenter();
        for (ServerPlayer player : level.players()) {
            // Distance is measured at the player's own height, so only horizontal distance to the
            // middle of the centre block counts. A radius of 48 accepts squared distances up to
            // 2304.
            if (!player.isSpectator() && !player.isDeadOrDying()
                    && RemainsRules.reveal(player.distanceToSqr(
                            centre.getX() + 0.5, player.getY(), centre.getZ() + 0.5), radius)) {
                return true;
            }
        }
        return false;
    }

    /** Centres the template on the box, two blocks above its floor. */
    public static BlockPos originFor(RemainsData.Entry entry, BoundingBox box, Vec3i size) {
        BlockPos centre = box.getCenter();
        // Halving is integer division: box centre x 100 and template width 9 give origin x 96.
        return new BlockPos(centre.getX() - size.getX() / 2, box.minY() + 2, centre.getZ() - size.getZ() / 2);
    }

    /**
     * Runs later from WorkQueue, so the world may have changed since tick queued it.
     */
    private static void place(ServerLevel level, Start start) {
        MinecraftServer server = level.getServer();
        LoreState state = LoreState.get(server);
        String key = start.key + "|" + start.entry.name();
        if (state.data().remains().contains(key)) {
            return;
        }
        if (!loaded(level, start)) {
            // The chunk unloaded while its writes were in the queue; defer rather than spawn beside absent ground.
            again(server, start);
            return;
        }
        StructureTemplate template = server.getStructureTemplateManager().get(Identifier.parse(start.entry.template())).orElse(null);
        // A missing template ends the attempt with a warning. The site was already taken out of
        // NOTED, so it is not retried this session.
        if (template == null) {
            UltimateSkyblock.LOGGER.warn("No ghost template {}", start.entry.template());
            return;
        }
        Floor floor = start.entry.stronghold() ? floor(level, start.box, start.entry) : null;
        // A stronghold room with no floor that fits is retried after 200 ticks.
        if (start.entry.stronghold() && floor == null) {
            again(server, start);
            return;
        }
        BlockPos origin = floor != null ? floor.origin() : originFor(start.entry, start.box, template.getSize());
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
        if (floor != null) {
            settings.setRotation(floor.rotation());
        }
        // A named processor list is added when it exists. Only an empty name gets the air-only
        // processor, so a name that resolves to nothing adds no processor.
        if (!start.entry.processors().isEmpty()) {
            level.registryAccess().lookupOrThrow(Registries.PROCESSOR_LIST)
                    .get(ResourceKey.create(Registries.PROCESSOR_LIST, Identifier.parse(start.entry.processors())))
                    .ifPresent(holder -> holder.value().list().forEach(settings::addProcessor));
        }
        if (start.entry.processors().isEmpty()) {
            settings.addProcessor(AirOnlyProcessor.INSTANCE);
        }
        template.placeInWorld(level, origin, origin, settings, level.getRandom(), 18);
        // Recording the site right after placing keeps later jobs and restarts from laying it
        // twice.
        state.update(b -> b.remain(key));
        Telemetry.note(server, "remains", start.entry.structure(), null);
        if (crewmateNear(level, start.box, NEAR_CUE)) {
            Cues.emit(level, origin, "NOTABLE", "ruin.found");
        }
        PLACED.put(key, start);
        for (Listener listener : List.copyOf(LISTENERS)) {
            listener.placed(new Placed(level, start.entry, origin, start.box));
        }
    }

    /**
     * Finds the lowest level in the room with sturdy, dry ground and two blocks of air above
     * that fits the footprint, trying it unrotated first and then turned a quarter.
     */
    private static @Nullable Floor floor(ServerLevel level, BoundingBox room, RemainsData.Entry entry) {
        // The search covers the room's interior, one block in from each wall. It stops at maxY - 3
        // so both air checks stay below the room's top.
        int w = room.getXSpan() - 2;
        int d = room.getZSpan() - 2;
        for (int y = room.minY(); y <= room.maxY() - 3; y++) {
            boolean[][] free = new boolean[w][d];
            for (int x = 0; x < w; x++) {
                for (int z = 0; z < d; z++) {
                    BlockPos pos = new BlockPos(room.minX() + 1 + x, y, room.minZ() + 1 + z);
                    BlockState ground = level.getBlockState(pos);
                    free[x][z] = ground.isFaceSturdy(level, pos, Direction.UP)
                            && ground.getFluidState().isEmpty()
                            && level.getBlockState(pos.above()).isAir()
                            && level.getBlockState(pos.above(2)).isAir();
                }
            }
            // Tried unrotated first, with width along x and depth along z, scanning from low x and
            // z.
            int[] fit = RemainsRules.fit(free, entry.width(), entry.depth());
            if (fit != null) {
                return new Floor(new BlockPos(room.minX() + 1 + fit[0], y + 1, room.minZ() + 1 + fit[1]), Rotation.NONE);
            }
            // Turned clockwise 90, the template extends toward negative x, so the origin moves
            // depth - 1 blocks east to keep the footprint on the fit. Fit x 2, depth 5 and room
            // minX 10 give origin x 17, covering x 13 to 17.
            fit = RemainsRules.fit(free, entry.depth(), entry.width());
            if (fit != null) {
                return new Floor(new BlockPos(
                        room.minX() + 1 + fit[0] + entry.depth() - 1, y + 1, room.minZ() + 1 + fit[1]),
                        Rotation.CLOCKWISE_90);
            }
        }
        return null;
    }

    private record Floor(BlockPos origin, Rotation rotation) {
    }
}
