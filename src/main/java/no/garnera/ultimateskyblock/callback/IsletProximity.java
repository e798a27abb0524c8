package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.jspecify.annotations.Nullable;

/**
 * Which islet is near a bobber or a player, and lookups in the
 * {@link IsletSites} index. Proximity scans the structure starts of loaded
 * chunks; its results are cached per position for 100 ticks, and the cache is
 * cleared on server stop.
 */
public final class IsletProximity {

    /** How long one query answers for its position. */
    private static final int CACHE_TICKS = 100;

    /** A cheap cap on the cache; it empties whole when it outgrows it. */
    private static final int CACHE_MAX = 256;

    private record Key(String dimension, long pos, int radius) {
    }

    private record Kept(long tick, @Nullable IsletRef ref) {
    }

    /**
     * A plain HashMap, so it is only touched from the server thread.
     */
    private static final Map<Key, Kept> CACHE = new HashMap<>();

    private IsletProximity() {
    }

    public static void register() {
        // Cached answers must not carry over into the next server.
        ServerLifecycleEvents.SERVER_STOPPED.register((ServerLifecycleEvents.ServerStopped) server -> CACHE.clear());
    }

    /** The nearest islet within {@code radius} of {@code at}, from the loaded chunks. */
    public static Optional<IsletRef> near(ServerLevel level, BlockPos at, int radius) {
        var key = new Key(level.dimension().identifier().toString(), at.asLong(), radius);
        var kept = CACHE.get(key);
        // An entry older than CACHE_TICKS by game time is looked up again; a cached miss (null
        // ref) is also kept and reused.
        if (kept != null && level.getGameTime() - kept.tick() < CACHE_TICKS) {
            return Optional.ofNullable(kept.ref());
        }
        var found = look(level, at, radius);
        // Clearing everything rather than evicting keeps the map bounded at CACHE_MAX entries with
        // no ordering bookkeeping.
        if (CACHE.size() >= CACHE_MAX) {
            CACHE.clear();
        }
        CACHE.put(key, new Kept(level.getGameTime(), found));
        return Optional.ofNullable(found);
    }

    /** The team's sites in this dimension, keyed by id — the index's view. */
    private static Map<String, IsletSitesData.Site> sitesOf(ServerLevel level) {
        // Site ids start with the dimension id and a colon, so this keeps only sites in this
        // level's dimension.
        String prefix = level.dimension().identifier() + ":";
        var out = new HashMap<String, IsletSitesData.Site>();
        for (var site : IsletSites.peek(level.getServer()).data().sites()) {
            if (site.id().startsWith(prefix)) {
                out.put(site.id(), site);
            }
        }
        return out;
    }

    private static List<IsletSiteRules.Site> rulesOf(Map<String, IsletSitesData.Site> sites) {
        var out = new ArrayList<IsletSiteRules.Site>(sites.size());
        for (var s : sites.values()) {
            out.add(new IsletSiteRules.Site(s.id(), s.kind(), s.x(), s.y(), s.z(), s.estimated()));
        }
        return out;
    }

    /** The full ref for a site — the pure rules carry only its essentials. */
    private static Optional<IsletRef> refOf(
            ServerLevel level,
            Map<String, IsletSitesData.Site> sites,
            Optional<IsletSiteRules.Site> found) {
        // The rules return a site from this same map, so the lookup by id finds it.
        return found.map(site -> IsletSites.ref(level.getServer(), sites.get(site.id())));
    }

    /** The nearest site of {@code kind} (or any kind) this team has not yet visited. */
    public static Optional<IsletRef> nearestUnvisited(ServerLevel level, BlockPos from, @Nullable String kind) {
        var sites = sitesOf(level);
        var visited = TeamState.peek(level.getServer())
                .distinct(Keystones.ISLETS_VISITED);
        return refOf(level, sites, IsletSiteRules.nearestUnvisited(
                rulesOf(sites), from.getX(), from.getZ(), visited, kind));
    }

    /** The nearest site of {@code kind} (or any kind), whether reached or not. */
    public static Optional<IsletRef> nearest(ServerLevel level, BlockPos from, @Nullable String kind) {
        var sites = sitesOf(level);
        return refOf(level, sites, IsletSiteRules.nearest(
                rulesOf(sites), from.getX(), from.getZ(), kind));
    }

    /** Whether the team has reached this site. */
    public static boolean visited(MinecraftServer server, String id) {
        return TeamState.peek(server)
                .distinct(Keystones.ISLETS_VISITED).contains(id);
    }

    /** Every site the team has reached. */
    public static List<IsletRef> visitedRefs(MinecraftServer server) {
        var visited = TeamState.peek(server)
                .distinct(Keystones.ISLETS_VISITED);
        var out = new ArrayList<IsletRef>();
        for (var site : IsletSites.peek(server).data().sites()) {
            if (visited.contains(site.id())) {
                out.add(IsletSites.ref(server, site));
            }
        }
        return out;
    }

    /** The team's first islet, when the designation (and its site) exists. */
    public static Optional<IsletRef> first(MinecraftServer server) {
        var data = IsletSites.peek(server).data();
        // With no designation or a designation whose site is gone, this is empty.
        return data.sites().stream()
                .filter(s -> s.id().equals(data.first()))
                .findFirst()
                .map(s -> IsletSites.ref(server, s));
    }

    /** Reset the cache explicitly. */
    public static void clear() {
        CACHE.clear();
    }

    private static @Nullable IsletRef look(ServerLevel level, BlockPos at, int radius) {
        // Radius 20 scans 2 chunks each way, a 5×5 square; the scan spans at least radius + 16
        // blocks, so starts just outside still get measured.
        int chunks = (radius / 16) + 1;
        var centre = ChunkPos.containing(at);
        var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        IsletRef best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -chunks; dx <= chunks; dx++) {
            for (int dz = -chunks; dz <= chunks; dz++) {
                // getChunkNow returns only loaded chunks, so unloaded islets are never found and
                // no chunk is loaded here.
                var chunk = level.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                if (chunk == null) {
                    continue;
                }
                for (var start : chunk.getAllStarts().values()) {
                    if (!start.isValid() || start.getStructure().type() != IsletStructure.TYPE) {
                        continue;
                    }
                    BoundingBox box = start.getBoundingBox();
                    // Distance to the box edge on each axis, 0 when inside; height is ignored.
                    double ex = Math.max(Math.max(box.minX() - at.getX(), at.getX() - box.maxX()), 0);
                    double ez = Math.max(Math.max(box.minZ() - at.getZ(), at.getZ() - box.maxZ()), 0);
                    double distance = Math.sqrt(ex * ex + ez * ez);
                    Identifier id = structures.getKey(start.getStructure());
                    // Ties keep the first start found, because the comparison is strict.
                    if (distance <= radius && distance < bestDistance && id != null) {
                        // The last path segment of the structure id is its kind.
                        String kind = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
                        best = new IsletRef(
                                IsletSiteRules.id(level.dimension().identifier().toString(),
                                        start.getChunkPos().x(), start.getChunkPos().z()),
                                kind, Bands.bandOf(kind), IsletSites.ringAt(
                                        level.getServer(), box.getCenter().getX(), box.getCenter().getZ()), box);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }
}
