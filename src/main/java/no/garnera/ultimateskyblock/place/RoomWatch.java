package no.garnera.ultimateskyblock.place;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Room watches: each watch holds a {@link BoundingBox} hull of one room's footprint plus a
 * one-cell margin, indexed by chunk. A cell change inside the hull or a chunk load marks
 * the watch dirty; a debounced re-scan follows, and a changed verdict notifies its listener.
 *
 * <p>Load is limited by the watch cap {@link SkyblockConfig#roomWatchMax}, by dirty marking
 * being plain bookkeeping, and by re-scans being debounced and capped per tick
 * ({@link SkyblockConfig#roomRescansPerTick}), with the starting watch rotated each tick.
 */
public final class RoomWatch {

    /**
     * A listener is called on the server tick thread from rescan; if it throws, the exception is
     * logged and the watch stays registered.
     */
    public interface Listener {
        /** {@code before} null on the first verdict. Fires only on a CHANGE vs the last
         *  verdict (validity flipping or reasons differing) — a stable room is silent. */
        void changed(ServerLevel level, Watch watch, RoomCheck.@Nullable Result before,
                     RoomCheck.Result after);
    }

    public static final class Watch {
        private final ResourceKey<Level> dimension;
        private final BlockPos anchor;
        private final RoomCheck.Spec spec;
        private final String owner;
        private final Listener listener;

        private RoomCheck.@Nullable Result last;
        private long dirtyAt;       // -1 when clean
        private long firstDirtyAt;  // first change since the last scan (max-wait floor)
        /**
         * Starting scannedAt far in the past makes the min-gap and poll checks pass on the first
         * tick; halving MIN_VALUE keeps `now - scannedAt` from overflowing.
         */
        private long scannedAt = Long.MIN_VALUE / 2;
        private BoundingBox hull;   // indexed region (footprint hull + margin)
        private boolean removed;

        private Watch(ResourceKey<Level> dimension, BlockPos anchor, RoomCheck.Spec spec,
                      String owner, Listener listener, long now) {
            this.dimension = dimension;
            this.anchor = anchor.immutable();
            this.spec = spec;
            this.owner = owner;
            this.listener = listener;
            // Because dirtyAt equals creation time, the debounce still delays the first scan by
            // roomDebounceTicks.
            this.dirtyAt = now; // dirty from the start, so a first scan follows
            this.firstDirtyAt = now;
            // The initial hull is the 3x3x3 box around the anchor, so only nearby edits count
            // until the first verdict sets the real footprint.
            this.hull = new BoundingBox(anchor.getX() - 1, anchor.getY() - 1, anchor.getZ() - 1,
                    anchor.getX() + 1, anchor.getY() + 1, anchor.getZ() + 1);
        }

        public BlockPos anchor() { return anchor; }
        public RoomCheck.Spec spec() { return spec; }
        public String owner() { return owner; }
        public RoomCheck.@Nullable Result last() { return last; }
    }

    private static final class LevelWatches {
        final List<Watch> all = new ArrayList<>();
        final Long2ObjectOpenHashMap<List<Watch>> byChunk = new Long2ObjectOpenHashMap<>();
        int cursor;
        boolean warnedFull;
    }

    private static final Map<ResourceKey<Level>, LevelWatches> LEVELS = new HashMap<>();

    /** Longest a dirty watch waits after its first change, so a trickle of edits cannot
     *  defer a re-scan forever. */
    static final long MAX_WAIT_TICKS = 200; // 10s

    private RoomWatch() {
    }

    /** Wire the tick loop and the chunk-load hook. */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(RoomWatch::tick);
        // A chunk loading inside a hull can complete a wall and fires no block event, so
        // the watch is only marked dirty here and re-scanned from the tick loop.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) ->
                chunkLoaded(level, chunk.getPos()));
    }

    /** Watches are only created on skyblock servers with rooms enabled. */
    private static boolean enabled(ServerLevel level) {
        return SkyblockConfig.get().roomsEnabled && SkyblockState.isSkyblock(level.getServer());
    }

    /** Register a watch seeded at {@code anchor}; its first scan follows on a later tick.
     *  Returns null when rooms are disabled here, or (warning once per level) when the cap
     *  is hit. */
    public static @Nullable Watch watch(ServerLevel level, BlockPos anchor, RoomCheck.Spec spec,
                                        String owner, Listener listener) {
        if (!enabled(level)) return null;
        LevelWatches levels = LEVELS.computeIfAbsent(level.dimension(), key -> new LevelWatches());
        // warnedFull is never cleared, so only the first refusal in a level is logged.
        if (levels.all.size() >= SkyblockConfig.get().roomWatchMax) {
            if (!levels.warnedFull) {
                levels.warnedFull = true;
                UltimateSkyblock.LOGGER.warn("Room watches are full ({}); {} cannot watch a room at {}",
                        levels.all.size(), owner, anchor);
            }
            return null;
        }
        Watch watch = new Watch(level.dimension(), anchor, spec, owner, listener,
                level.getServer().getTickCount());
        levels.all.add(watch);
        index(levels, watch);
        return watch;
    }

    /** Drop a watch (room dissolved). Cheap and idempotent. */
    public static void unwatch(Watch watch) {
        LevelWatches levels = LEVELS.get(watch.dimension);
        if (levels == null || watch.removed) return;
        watch.removed = true;
        unindex(levels, watch);
        levels.all.remove(watch);
        // Dropping an empty level also resets its cursor and warnedFull.
        if (levels.all.isEmpty()) LEVELS.remove(watch.dimension);
    }

    /** A cell just changed. Invalidates {@link RoomCheck}'s cache for the level, then marks
     *  dirty every watch whose hull contains the cell. */
    public static void touch(ServerLevel level, BlockPos pos) {
        // The cache is invalidated even when no watch exists, so RoomCheck never serves a stale
        // result for the changed cell.
        RoomCheck.invalidate(level);
        if (LEVELS.isEmpty()) return;
        LevelWatches levels = LEVELS.get(level.dimension());
        if (levels == null) return;
        // Only watches indexed in this cell's chunk are looked at; the hull test then filters out
        // the rest of the chunk.
        List<Watch> list = levels.byChunk.get(ChunkPos.pack(pos));
        if (list == null) return;
        long now = level.getServer().getTickCount();
        for (Watch watch : list) {
            if (watch.hull.isInside(pos)) markDirty(watch, now);
        }
    }

    /** One marking rule for both dirty sources (a cell change, a chunk load): the debounce
     *  rescans {@code roomDebounceTicks} after this stamp, and at most {@link #MAX_WAIT_TICKS}
     *  after the first change. */
    private static void markDirty(Watch watch, long now) {
        // firstDirtyAt is set only on the clean-to-dirty transition, so repeated edits slide
        // dirtyAt but not the max-wait floor. Example: edits at 0, 15 and 30 with debounce 20 scan
        // at 50, but a steady stream scans by 200.
        if (watch.dirtyAt < 0) watch.firstDirtyAt = now;
        watch.dirtyAt = now;
    }

    private static void chunkLoaded(ServerLevel level, ChunkPos chunk) {
        LevelWatches levels = LEVELS.get(level.dimension());
        List<Watch> list = levels == null ? null : levels.byChunk.get(chunk.pack());
        if (list == null) return;
        long now = level.getServer().getTickCount();
        // A chunk load marks without a hull check, since every watch indexed there overlaps the
        // chunk.
        for (Watch watch : list) markDirty(watch, now);
    }

    private static void tick(MinecraftServer server) {
        if (LEVELS.isEmpty()) return;
        try (Perf.Timer ignored = Perf.time("rooms.watch_tick")) {
            SkyblockConfig cfg = SkyblockConfig.get();
            long now = server.getTickCount();
            for (Map.Entry<ResourceKey<Level>, LevelWatches> entry
                    : new ArrayList<>(LEVELS.entrySet())) {
                ServerLevel level = server.getLevel(entry.getKey());
                LevelWatches levels = entry.getValue();
                if (level == null || levels.all.isEmpty()) continue;

                int budget = cfg.roomRescansPerTick;
                // The snapshot lets unwatch run during the loop; removed watches are skipped
                // through their flag.
                List<Watch> snapshot = new ArrayList<>(levels.all);
                int size = snapshot.size();
                for (int i = 0; i < size && budget > 0; i++) {
                    Watch watch = snapshot.get((levels.cursor + i) % size);
                    if (watch.removed) continue;
                    // Two triggers: a touched hull (debounced, with max-wait) or the
                    // polling interval.
                    boolean dirty = watch.dirtyAt >= 0
                            && (now - watch.dirtyAt >= cfg.roomDebounceTicks
                            || now - watch.firstDirtyAt >= MAX_WAIT_TICKS);
                    boolean stale = cfg.roomPollTicks > 0 && now - watch.scannedAt >= cfg.roomPollTicks;
                    // roomMinGapTicks applies to both triggers and keeps repeated scans of one
                    // room spaced apart.
                    if ((dirty || stale) && now - watch.scannedAt >= cfg.roomMinGapTicks) {
                        // The budget is spent per scan attempt, including scans that throw or come
                        // back unloaded.
                        budget--;
                        try {
                            rescan(level, levels, watch, now);
                        } catch (RuntimeException e) {
                            // One watch must not take the tick loop with it.
                            UltimateSkyblock.LOGGER.warn("Room watch of {} failed", watch.owner, e);
                        }
                    }
                }
                // Rotate the starting watch by one each tick so the budget is shared.
                levels.cursor = (levels.cursor + 1) % Math.max(1, size);
            }
        }
    }

    private static void rescan(ServerLevel level, LevelWatches levels, Watch watch, long now) {
        RoomCheck.Result before = watch.last;
        RoomCheck.Result after = RoomCheck.scan(level, watch.anchor, watch.spec);
        watch.scannedAt = now;
        // The watch is marked clean even on an unloaded result, so that result waits for the next
        // edit, chunk load or poll.
        watch.dirtyAt = -1;
        if (!after.isVerdict()) return; // unloaded: keep the last verdict

        watch.last = after;
        // A listener might have unwatched this watch; re-indexing it then would leave stale chunk
        // entries behind.
        if (watch.removed) return;
        // Re-index to the fresh footprint (+margin).
        unindex(levels, watch);
        // The hull is the scanned bounds plus one cell on each side, so edits to the enclosing
        // walls, roof and floor also land inside it.
        watch.hull = new BoundingBox(after.bounds().minX() - 1, after.bounds().minY() - 1,
                after.bounds().minZ() - 1, after.bounds().maxX() + 1, after.bounds().maxY() + 1,
                after.bounds().maxZ() + 1);
        index(levels, watch);

        // Only validity and the reason list are compared; a change in volume or faults alone stays
        // silent.
        boolean changed = before == null
                || before.valid() != after.valid()
                || !before.reasons().equals(after.reasons());
        if (changed) {
            Telemetry.note(level.getServer(), "rooms_verdict", watch.owner + ":"
                    + (after.valid() ? "ok" : String.join(",", after.reasons().stream()
                    .map(r -> r.name().toLowerCase(Locale.ROOT)).toList())), null);
            try {
                watch.listener.changed(level, watch, before, after);
            } catch (RuntimeException e) {
                UltimateSkyblock.LOGGER.warn("Room watch listener of {} failed", watch.owner, e);
            }
        }
    }

    private static void index(LevelWatches levels, Watch watch) {
        for (long chunk : chunksOf(watch.hull)) {
            levels.byChunk.computeIfAbsent(chunk, key -> new ArrayList<>()).add(watch);
        }
    }

    private static void unindex(LevelWatches levels, Watch watch) {
        for (long chunk : chunksOf(watch.hull)) {
            List<Watch> list = levels.byChunk.get(chunk);
            if (list != null) {
                list.remove(watch);
                if (list.isEmpty()) levels.byChunk.remove(chunk);
            }
        }
    }

    private static long[] chunksOf(BoundingBox box) {
        // An arithmetic shift by 4 rounds toward negative infinity, so -1 maps to chunk -1 and 15
        // to chunk 0.
        int cx0 = box.minX() >> 4;
        int cx1 = box.maxX() >> 4;
        int cz0 = box.minZ() >> 4;
        int cz1 = box.maxZ() >> 4;
        long[] out = new long[(cx1 - cx0 + 1) * (cz1 - cz0 + 1)];
        int i = 0;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) out[i++] = ChunkPos.pack(cx, cz);
        }
        return out;
    }

    /** True while no watch is registered anywhere. */
    public static boolean isInert() {
        return LEVELS.isEmpty();
    }

    // ---- test support ----

    public static void clearForTests() {
        reset();
    }

    static void reset() {
        // This drops every watch without telling its listener.
        LEVELS.clear();
    }
}
