package no.garnera.ultimateskyblock.lore;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.trader.MapPreview;

/** Fills queued islet maps: each job first steps its {@link MapPreview} until the colours are
 *  ready, then writes them into the map data in slices, one job and one step per tick, so no
 *  tick floods. A tick that runs long is logged with what it was doing. */
public final class IsletMapPreviews {
    /** Cells written per slice (of 16384) — small enough never to flood a tick. */
    static final int WRITE_SLICE = 4096;
    /** A tick spent on a job longer than this is logged as a warning. */
    private static final long SLOW_NANOS = 5_000_000L;
    /** Time budget handed to one preview step. */
    static final long STEP_NANOS = 1_000_000L;

    private static final class Job {
        final ServerLevel level;
        final MapId id;
        final MapPreview preview;
        byte[] colours;
        int written;

        Job(ServerLevel level, MapId id, MapPreview preview) {
            this.level = level;
            this.id = id;
            this.preview = preview;
        }
    }

    private static final Deque<Job> JOBS = new ArrayDeque<>();
    private static int steps;
    private static int done;

    private IsletMapPreviews() { }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(IsletMapPreviews::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Jobs live only in memory, so maps still queued at shutdown keep whatever colours
            // they had.
            JOBS.forEach(j -> j.preview.cancel());
            MapPreview.shutdown();
            JOBS.clear();
        });
    }

    /** Queue a freshly-made map for its preview. */
    static void queue(ServerLevel level, ItemStack map) {
        MapId id = map.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : level.getMapData(id);
        if (data != null) {
            JOBS.add(new Job(level, id, new MapPreview(level, data.centerX, data.centerZ, data.scale)));
        }
    }

    private static void tick(MinecraftServer server) {
        Job job = JOBS.peek();
        if (job == null) return;

        long t0 = System.nanoTime();
        String slow = ""; // what this tick was doing, for the slow-tick warning
        try (Perf.Timer ignored = Perf.time("maps.prepare")) {
            steps++;
            // First the preview is stepped within STEP_NANOS. It may take many ticks before step
            // reports the colours ready.
            if (job.colours == null) {
                if (job.preview.step(STEP_NANOS)) job.colours = job.preview.colours();
                slow = "preview: slowest batch from cell " + job.preview.slowCell() + " took "
                        + job.preview.slowNanos() / 1_000 + " us, its chunk "
                        + (job.preview.slowLoaded() ? "was loaded" : "was not loaded before");
            } else {
                MapItemSavedData data = job.level.getMapData(job.id);
                int end = Math.min(job.colours.length, job.written + WRITE_SLICE);
                if (data != null) {
                    for (int i = job.written; i < end; i++) {
                        // Index i runs row by row across a 128x128 map. Cell 300 is x 44, y 2.
                        data.updateColor(i % 128, i / 128, job.colours[i]);
                    }
                }
                // The progress counter advances even when the map data is gone, so a deleted map
                // still finishes and leaves the queue.
                job.written = end;
                slow = "finish: cells up to " + end;
                if (end >= job.colours.length) {
                    JOBS.poll();
                    // The map is marked dirty once, at the end, after all slices are written.
                    if (data != null) data.setDirty();
                    done++;
                }
            }
        }
        long spanNanos = System.nanoTime() - t0;
        if (spanNanos > SLOW_NANOS) {
            UltimateSkyblock.LOGGER.warn("maps.prepare (islet map): a call took {} ms (share {} ms); {}",
                    spanNanos / 1_000_000, STEP_NANOS / 1_000_000, slow);
        }
    }

    /** Maps still waiting on their preview. */
    public static int pending() { return JOBS.size(); }

    /** Ticks spent working on jobs so far. */
    public static int steps() { return steps; }

    /** Jobs finished so far. */
    public static int completed() { return done; }
}
