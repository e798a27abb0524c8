package no.garnera.ultimateskyblock.hall;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.home.HomeWaymarks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.sound.MusicMoments;
import no.garnera.ultimateskyblock.trader.VisPerf;
import no.garnera.ultimateskyblock.ui.GhostPreview;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Mends the Hall's damaged rooms. Rooms marked pending become due at dawn; a placed Hall's mend is
 * read and laid in slices on the {@link WorkQueue}, and the grant, the announcement, the furnishing
 * and the other follow-ups run only once the last cell is laid.
 */
public final class HallRepair {
    private HallRepair() {}

    /** How near a player must be for the work to be heard and seen. */
    private static final double HEARD = 48.0;

    /**
     * The overworld clock seen on the last pass, or -1 after a server start, so the first pass
     * after a start is never taken for a dawn.
     */
    private static long last = -1;
    private static long works;

    /**
     * Rooms already marked at night since the last dawn, so each pending room sends its telemetry
     * marker once per night.
     */
    private static final Set<String> HAMMERING = new HashSet<>();

    /** Placed cells one settle step updates. */
    static final int SETTLE = 200;

    /**
     * The cells laid on the mend's first slice. Later slices are sized off the measured time of the
     * lay before them.
     */
    private static final int FIRST_SLICE = 64;

    /** The floor beneath the measured slice size. */
    private static final int MIN_SLICE = 32;

    /** What one lay step aims to cost, in nanoseconds. */
    private static final long TARGET_NANOS = 2_000_000L;

    /** The least a step asks of the work queue's budget. */
    private static final int STEP_COST = 1_500;

    /**
     * In-progress mends by room, kept in insertion order so held mends are re-queued in the order
     * they began.
     */
    private static final Map<String, Mending> MENDING = new LinkedHashMap<>();

    /** Rooms whose scheduled mend failed since the last dawn: left due and retried at the next. */
    private static final Set<String> FAILED = new HashSet<>();

    /** A test makes the next real step fail, the way a buggy placement would. */
    private static @Nullable String failNext;

    /** Who was close enough to the last mend to hear it. */
    private static final List<UUID> HEARD_BY = new ArrayList<>();

    /** When each listener was last sent a mend cue, so close mends sound once. */
    private static final Map<UUID, Long> LAST_HEARD = new HashMap<>();

    /** Mends within this many ticks of each other sound once per listener. */
    private static final int HEARD_MERGE_TICKS = 20;

    /** The kind and duration of each step of a mend. */
    public record StepTime(String kind, long micros) {}

    /**
     * Holds the steps of each room's last completed queued mend, replaced whole on each finish.
     */
    private static final Map<String, List<StepTime>> STEP_LOG = new ConcurrentHashMap<>();

    /** The steps of the room's last restoring, or empty before any restoring. */
    public static List<StepTime> stepTimes(String room) {
        // A room with no recorded mend gives an empty list, never null.
        return List.copyOf(STEP_LOG.getOrDefault(room, List.of()));
    }

    /** Listeners told when a room is mended. */
    private static final List<BiConsumer<MinecraftServer, String>> MENDED = new CopyOnWriteArrayList<>();

    /** Gates that may hold a room's mend back. */
    private static final List<BiPredicate<MinecraftServer, String>> GATES = new CopyOnWriteArrayList<>();

    /** Listeners run at each dawn. */
    private static final List<Consumer<MinecraftServer>> DAWNS = new CopyOnWriteArrayList<>();

    /** Choosers of the cue a room's mend sounds; the first non-null answer wins. */
    private static final List<BiFunction<MinecraftServer, String, String>> CUES =
            new CopyOnWriteArrayList<>();

    /** When each throwing gate was last warned about, so it is warned of at most once a minute. */
    private static final Map<BiPredicate<MinecraftServer, String>, Long> GATE_WARNED = new ConcurrentHashMap<>();

    /** The tick within each second on which the repair runs. */
    private static final int REPAIR_PHASE = 7;

    public static void onMended(BiConsumer<MinecraftServer, String> listener) {
        // Registering the same listener twice keeps a single entry, so it is told once per mend.
        if (!MENDED.contains(listener)) MENDED.add(listener);
    }

    public static void gate(BiPredicate<MinecraftServer, String> gate) {
        // A gate added twice is tested once.
        if (!GATES.contains(gate)) GATES.add(gate);
    }

    public static void onDawn(Consumer<MinecraftServer> listener) {
        // A dawn listener added twice runs once per dawn.
        if (!DAWNS.contains(listener)) DAWNS.add(listener);
    }

    public static void mendCue(BiFunction<MinecraftServer, String, String> chooser) {
        // Choosers keep their order, and the first non-null answer wins, so the earliest
        // registered takes precedence.
        if (!CUES.contains(chooser)) CUES.add(chooser);
    }

    /** The first cue a chooser names, or the neutral fallback; a throwing chooser is logged and skipped. */
    private static String cueFor(MinecraftServer server, String room) {
        for (var chooser : CUES) {
            try {
                var id = chooser.apply(server, room);
                if (id != null) return id;
            } catch (RuntimeException e) {
                UltimateSkyblock.LOGGER.warn("A mend cue chooser for {} threw", room, e);
            }
        }
        return "hall.repair";
    }

    /** Whether no gate holds the mend of {@code key}. A gate that throws holds it. */
    public static boolean gatesOpen(MinecraftServer server, String key) {
        for (var gate : GATES) {
            try {
                // The first gate that answers false holds the mend, and later gates are not asked.
                if (!gate.test(server, key)) return false;
            } catch (RuntimeException e) {
                long now = System.currentTimeMillis();
                var warned = GATE_WARNED.get(gate);
                // Warnings are limited per gate: a gate that throws on every second-long pass is
                // logged at most once a minute, but it still holds the mend each time.
                if (warned == null || now - warned >= 60_000) {
                    GATE_WARNED.put(gate, now);
                    UltimateSkyblock.LOGGER.warn(
                            "A gate on the Hall's mend of {} threw; the mend waits", key, e);
                }
                return false;
            }
        }
        return true;
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Resets the clock memory so the new server's first pass cannot count a dawn crossed
            // against the old server's clock.
            last = -1;
            HAMMERING.clear();
            HallTemplates.reset();
            if (SkyblockConfig.get().hallEnabled && SkyblockState.isSkyblock(server)) {
                HallTemplates.preload();
            }
            // In-progress mends, failures and the test hook belong to one server run and are
            // dropped on start.
            MENDING.clear();
            FAILED.clear();
            failNext = null;
            HEARD_BY.clear();
            LAST_HEARD.clear();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            HEARD_BY.clear();
            LAST_HEARD.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs once a second, on the tick whose count leaves 7 when divided by 20. This keeps
            // the repair off tick 0, where other once-a-second work may land.
            if (server.getTickCount() % 20 != REPAIR_PHASE) return;
            if (!SkyblockState.isSkyblock(server) || !SkyblockConfig.get().hallEnabled) return;
            // Only a placed Hall is mended.
            if (!HallState.peek(server).data().placed()) return;
            Features.guard("hall", () -> VisPerf.timed("hall.tick", () -> tick(server)));
        });
    }

    /**
     * Warms what a mend uses: templates, block entities, banners, frames, notices, rewards, ruin
     * cells, a throwaway lay, the furniture and the allays. Each part is tried on its own, and what
     * fails is kept for {@link #warmFailures()}.
     */
    public static void warm(MinecraftServer server) {
        var data = HallState.peek(server).data();
        // Nothing is warmed for a Hall that is not placed or whose data is newer.
        if (!SkyblockConfig.get().hallEnabled || !data.placed() || data.newer()) return;
        var level = server.overworld();
        // Each warm reports only its own failures.
        WARM_FAILED.clear();
        attempt("templates", () -> {
            StructureTemplateManager manager = level.getStructureTemplateManager();
            for (var room : HallCatalog.ROOM_IDS) {
                var part = HallLayout.templateName(room);
                for (var state : List.of("_ruin", "_restored")) {
                    manager.get(Identifier.fromNamespaceAndPath(
                            "ultimateskyblock", "hall/" + part + state));
                }
            }
        });
        // Block entities the templates share are made once.
        attempt("block entities", () -> {
            // Tracks which blocks already had a block entity made. A block is warmed once even
            // when many cells or templates use it.
            var made = new HashSet<Block>();
            for (var room : HallCatalog.ROOM_IDS)
                for (var state : List.of("_ruin", "_restored"))
                    HallTemplates.cells(HallLayout.templateName(room) + state).values().forEach(st -> {
                        var block = st.getBlock();
                        if (block instanceof EntityBlock entity && made.add(st.getBlock())) {
                            // The block entity is thrown away. It is made only so its class is
                            // loaded before a real mend needs it.
                            entity.newBlockEntity(BlockPos.ZERO, st);
                        }
                    });
        });
        attempt("banners", () -> HallBanners.warm(level));
        attempt("frames", () -> HallFrames.warm(level, data));
        attempt("notices", () -> HallNotices.warm(server));
        // The reward classes are loaded and initialised here.
        attempt("rewards", () -> {
            HallRewards.touch();
            for (var reward : List.of(
                    HallLamp.class, MapTable.class, MoonBell.class,
                    HomeWaymarks.class,
                    Deliveries.class))
                try {
                    // Initialising the class runs its static setup now, not during the first
                    // grant.
                    Class.forName(reward.getName(), true, reward.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
        });
        attempt("ruin cells", () -> {
            for (var room : HallCatalog.ROOM_IDS)
                HallTemplates.world(data, HallLayout.templateName(room), false, 0);
        });
        // A lay whose window lets no cell through.
        attempt("lay", () -> {
            for (var room : HallCatalog.ROOM_IDS) {
                var part = HallLayout.templateName(room);
                int[] slot = HallLayout.origin(part);
                HallPlacer.lay(level, data, part + "_restored",
                        slot[0], 0, slot[1], List.of(new Window(0, 0), new Owned(Map.of(), new ArrayList<>())));
            }
        });
        // The furniture is not warmed while replacement rules are needed.
        if (!ReplaceRules.needed(
                true, data.run().look())) attempt("furniture", () -> {
            // Runs the restore WARM_PASSES times, so repeated calls are warmed as well as the
            // first.
            for (int pass = 0; pass < WARM_PASSES; pass++) HallFurniture.restore(server);
        });
        attempt("allay", () -> HallAllays.warm(level));
    }

    /** How many times warm runs the furniture restore. */
    private static final int WARM_PASSES = 8;

    /** What the last warm could not prepare, in the order it was tried. */
    private static final List<String> WARM_FAILED = new CopyOnWriteArrayList<>();

    /** The mend whose finish is running, so its parts can be timed. */
    private static Mending finishing;

    /** Which parts the last warm could not prepare; empty when all were. */
    public static List<String> warmFailures() {
        return List.copyOf(WARM_FAILED);
    }

    private static void attempt(String what, Runnable part) {
        try {
            part.run();
        } catch (RuntimeException | LinkageError e) {
            WARM_FAILED.add(what);
            UltimateSkyblock.LOGGER.warn(
                    "The Hall's mend could not be warmed ({})", what, e);
        }
    }

    /** How often the work has been shown to a nearby player. */
    public static long workCount() {
        return works;
    }

    /** Marks a room to be mended, unless it is already pending or restored. */
    public static void markPending(MinecraftServer server, String room) {
        if (!HallState.peek(server).data().placed()) return;
        // Skips a room already pending or already restored, so marking twice never duplicates it.
        HallState.get(server).update(d -> {
            var pending = new ArrayList<>(d.pending());
            if (!pending.contains(room) && !d.restored().contains(room)) pending.add(room);
            return d.withPending(pending);
        });
    }

    /** The repair's pass: dawn's resets, held and due mends, the night's hammering and the work shown. */
    public static void tick(MinecraftServer server) {
        if (!SkyblockConfig.get().hallEnabled) return;
        var level = server.overworld();
        var clock = level.getOverworldClockTime();
        // Dawn counts when it was crossed since the clock was last seen.
        boolean dawn = last >= 0 && HallRepairRules.crossedDawn(last, clock);
        last = clock;
        if (dawn) {
            HAMMERING.clear();
            // Clearing the failed set here is what lets a failed room be tried again.
            FAILED.clear(); // failed rooms are retried once per dawn
            try (var _p = Perf.time("hall.seams")) {
                // Each dawn listener is timed and guarded on its own, so one throwing listener
                // does not stop the rest.
                for (var seam : DAWNS)
                    try (var _s = Perf.time(HallFurniture.seamLabel(seam))) {
                        seam.accept(server);
                    } catch (RuntimeException e) {
                        UltimateSkyblock.LOGGER.warn("A listener of the Hall's dawn threw", e);
                    }
            }
            HallFurniture.restore(server);
        }
        // Re-submits held mends whose job is not on the queue, for example when the queue declined
        // the earlier submit. The copy allows MENDING to change inside queue.
        for (var held : new ArrayList<>(MENDING.values()))
            if (!held.queued && held.data.placed()) queue(server, held);
        var data = HallState.peek(server).data();
        // With nothing pending or due, the pass ends here: no mends, hammering or work effects.
        if (data.pending().isEmpty() && data.due().isEmpty()) return;
        if (dawn && !data.pending().isEmpty())
            HallState.get(server).update(d -> d.withDue(new ArrayList<>(d.pending())));
        // Iterates a copy, because a mend that runs at once rewrites the due list.
        for (var room : new ArrayList<>(HallState.peek(server).data().due())) mend(server, room);
        // At night each pending room is marked once.
        if (HallRepairRules.night(clock)) {
            for (var room : HallState.peek(server).data().pending())
                if (HAMMERING.add(room)) Telemetry.marker(server, "hall", null);
        }
        // The work step is given the tick count rounded down to the start of its second.
        if (HallRepairRules.workStep(clock, server.getTickCount() - server.getTickCount() % 20))
            work(level, HallState.peek(server).data());
    }

    private static void work(ServerLevel level, HallStateData data) {
        // Smoke and an anvil's sound at each pending room a player is near.
        for (var room : data.pending()) {
            AABB box = HallLayout.roomBox(data, room);
            var pos = BlockPos.containing(box.getCenter());
            // Effects appear only where the room's centre is loaded and a player is within HEARD
            // blocks. Unloaded rooms are skipped and never counted.
            if (!level.isLoaded(pos)
                    || !level.hasNearbyAlivePlayer(pos.getX(), pos.getY(), pos.getZ(), HEARD))
                continue;
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.getX() + 0.5, box.minY + 1.5, pos.getZ() + 0.5,
                    4, box.getXsize() / 4.0, 0.4, box.getZsize() / 4.0, 0.01);
            level.playSound(null, pos, SoundEvents.ANVIL_USE,
                    SoundSource.BLOCKS, 0.12f, 1.3f);
            // Counts rooms shown, not passes, so one pass can add several.
            works++;
        }
    }

    /**
     * Completes a room's mend at once, grant included, taking over a mend already begun. True when
     * the room ends mended.
     */
    public static boolean restore(MinecraftServer server, String room) {
        var m = begin(server, room);
        // Nothing to begin means either the room is already mended or it is unloaded. The answer
        // then comes from the stored state alone.
        if (m == null) return mended(server, room);
        // Removing the mend from MENDING first means any queued job for it finds itself replaced
        // and returns without stepping.
        MENDING.remove(room);
        // Runs every step, including a placed Hall's slices and follow-ups, within this call.
        while (!step(server, m)) {}
        return true;
    }

    /** Begins or carries on a room's mend: queued for a placed Hall, run at once otherwise. */
    static void mend(MinecraftServer server, String room) {
        // A room that failed since the last dawn is not begun again until the next dawn clears
        // FAILED.
        if (FAILED.contains(room)) return;
        // A mend already underway carries on.
        var held = MENDING.get(room);
        if (held != null) {
            // An existing mend is never restarted or passed through the gates again. It is only
            // put back on the queue if it has fallen off.
            if (!held.queued && held.data.placed()) queue(server, held);
            return;
        }
        // The gates may hold a new mend back.
        if (!gatesOpen(server, room)) return;
        var m = begin(server, room);
        if (m == null) return;
        // A placed Hall spreads the mend over queued steps. Otherwise every step runs now.
        if (m.data.placed()) queue(server, m);
        else {
            MENDING.remove(room);
            while (!step(server, m)) {}
        }
    }

    /** Runs one follow-up of a finished mend; a throw is logged and the others still run. */
    private static void afterwards(String room, String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.warn(
                    "The Hall's {} after the mend of {} threw", what, room, e);
        }
    }

    /** Records one timed part of the finishing mend. */
    static void part(String kind, long startNanos) {
        var m = finishing;
        // Records nothing unless a finish or follow-up step is running. Times are stored in
        // microseconds.
        if (m != null) m.times.add(new StepTime(kind, (System.nanoTime() - startNanos) / 1000));
    }

    private static boolean mended(MinecraftServer server, String room) {
        var data = HallState.peek(server).data();
        // A room counts as mended only once it is restored and no longer pending or due.
        return data.restored().contains(room)
                && !data.pending().contains(room) && !data.due().contains(room);
    }

    /** The mend a room wants, or null when it is already mended or a placed Hall's room is not loaded. */
    private static @Nullable Mending begin(MinecraftServer server, String room) {
        if (mended(server, room)) return null;
        var data = HallState.peek(server).data();
        // A placed Hall's mend never starts in an unloaded room, so lay slices never force chunks
        // to load.
        if (data.placed() && !loaded(server.overworld(), data, room)) return null;
        var m = new Mending(room, data);
        // Replaces any earlier entry for the room. A queued job for that earlier mend then finds a
        // different mend here and exits.
        MENDING.put(room, m);
        return m;
    }

    /** Whether the room's corners and centre are loaded. */
    private static boolean loaded(ServerLevel level, HallStateData data, String room) {
        var box = HallLayout.roomBox(data, room);
        // Checks the box corners. The max corner is shifted back by one because the box's max
        // edges are exclusive.
        return level.isLoaded(BlockPos.containing(box.minX, box.minY, box.minZ))
                && level.isLoaded(BlockPos.containing(
                        box.maxX - 1, box.minY, box.maxZ - 1))
                && level.isLoaded(BlockPos.containing(box.getCenter()));
    }

    private static void queue(MinecraftServer server, Mending m) {
        // A throw fails this mend only.
        Runnable job = () -> {
            // Cleared first, so the next tick can queue this mend again if the step below returns
            // early or throws.
            m.queued = false;
            // The job exits if its mend was removed or replaced since it was submitted.
            if (MENDING.get(m.room) != m) return; // absorbed or already finished
            try {
                // A mend does not load chunks: it is dropped when its room is no longer loaded.
                if (m.data.placed() && !loaded(server.overworld(), m.data, m.room)) {
                    MENDING.remove(m.room);
                    return;
                }
                // The test hook fires once and only on a real queued step, then clears itself.
                if (m.room.equals(failNext)) {
                    failNext = null;
                    throw new IllegalStateException("a mend step made to fail (test)");
                }
                long took;
                boolean done;
                var _t = System.nanoTime();
                try (var _p = Perf.time("hall.dawn")) {
                    done = step(server, m);
                }
                took = System.nanoTime() - _t;
                m.times.add(new StepTime(m.kind, took / 1000));
                // The step log is written only when the whole mend is done, so a half-done mend
                // never replaces the last full record.
                if (done) STEP_LOG.put(m.room, List.copyOf(m.times));
                if (done) MENDING.remove(m.room); else queue(server, m);
            } catch (RuntimeException e) {
                // Any runtime failure in a step drops the whole mend. State written by earlier
                // steps stays.
                failed(m.room, e);
            }
        };
        // The cost grows with the cells a job may lay.
        int cost = Math.max(STEP_COST,
                (int) ((long) STEP_COST * HallKeys.hallDawnCellsPerJob() / 256L));
        // queued is false when the queue declines the job, so the next pass submits it again.
        m.queued = WorkQueue.submit(HallRepair.class, cost, job);
    }

    private static void failed(String room, RuntimeException e) {
        MENDING.remove(room);
        // Warned once; the room stays due and is retried at the next dawn.
        if (FAILED.add(room))
            UltimateSkyblock.LOGGER.warn(
                    "The Hall's mend of {} failed; the room stays due and is mended at the next dawn",
                    room, e);
    }

    /** The next real step fails as a buggy placement would. */
    public static void failNextStep(String room) {
        failNext = room;
    }

    public static boolean mending(String room) {
        return MENDING.containsKey(room);
    }

    /** Whether the room's mend failed since the last dawn. */
    public static boolean failedToday(String room) {
        return FAILED.contains(room);
    }

    /** A named follow-up of a finished mend (see {@code Mending.follow}). */
    private record Follow(String name, Runnable action) {}

    /** One room's restoring, kept between its steps. */
    private static final class Mending {
        private final String room;
        private final HallStateData data;
        /** The room's ruin cells, read in the first step and shared by every lay slice. */
        private final Map<BlockPos, BlockState> ruin = new HashMap<>();
        /** The positions the lay has placed, carried between slices. */
        private final List<BlockPos> placed = new ArrayList<>();
        /** Whether the ruin has been read. */
        private boolean read;
        /** Where the next slice begins among the template's cells. */
        private int next;
        /** The template's cell count, once a lay has counted it. */
        private int blocks = -1;
        /** Whether the edge update has run. */
        private boolean edge;
        /** Whether a step is waiting on the work queue. */
        private boolean queued;
        private int settled;
        /** The current slice size; zero until the first lay. */
        private int slice;
        /** Whether the restored state has been written. */
        private boolean mended;
        /** The follow-ups still to run, in order; a placed Hall runs one per step. */
        private final ArrayDeque<Follow> follow = new ArrayDeque<>();
        /** The kind of the step running, for its timing. */
        private String kind = "";
        /** The measured steps of this restoring. */
        private final List<StepTime> times = new ArrayList<>();

        Mending(String room, HallStateData data) {
            this.room = room;
            this.data = data;
        }
    }

    /** One step of a mend: read, lay, edge, settle, finish or one follow-up. True when the mend is done. */
    private static boolean step(MinecraftServer server, Mending m) {
        var level = server.overworld();
        if (m.data.placed()) {
            var part = HallLayout.templateName(m.room);
            var slot = HallLayout.origin(part);
            if (!m.read) {
                m.kind = "read";
                // The ruin is read once and kept, so every lay slice judges cells against the same
                // ruin.
                m.ruin.putAll(HallTemplates.world(m.data, part, false, 0));
                m.read = true;
                return false;
            }
            int per = HallKeys.hallDawnCellsPerJob();
            // Until a lay has counted the template's cells (blocks < 0), at least one lay always
            // runs.
            if (m.blocks < 0 || m.next < m.blocks) {
                // Each slice lays the template's cells from where the last one stopped.
                m.kind = "lay";
                // The first slice is FIRST_SLICE cells, or fewer when the per-job cap is lower.
                if (m.slice == 0) m.slice = Math.min(per, FIRST_SLICE);
                var window = new Window(m.next, m.next + m.slice);
                long t0 = System.nanoTime();
                HallPlacer.lay(level, m.data, part + "_restored", slot[0], 0, slot[1],
                        List.of(window, new Owned(m.ruin, m.placed)));
                long nanos = Math.max(1, System.nanoTime() - t0);
                // Window sees every template cell on each lay, so its count is the template's cell
                // total.
                m.blocks = window.seen;
                // next can pass blocks on the last slice. That just ends the lay phase.
                m.next += m.slice;
                // The next slice is sized by how the last one's time compares with the target, at
                // most doubling, between the floor and the per-job cap.
                m.slice = (int) Math.max(Math.min(MIN_SLICE, per),
                        Math.min(per, m.slice
                                * Math.min(2.0, TARGET_NANOS / (double) nanos)));
                return false;
            }
            if (m.settled < m.placed.size()) {
                // The first settle call runs the edge update. Later calls settle SETTLE placed
                // cells at a time.
                m.kind = m.edge ? "settle" : "edge";
                settle(level, m);
                return false;
            }
        }
        if (!m.mended) {
            m.kind = "finish";
            // Lets part() record the timings of this finish.
            finishing = m;
            long began = System.nanoTime();
            // Writes the room as restored and removes it from pending and due before any reward. A
            // throwing follow-up therefore cannot leave the room unmended.
            HallState.get(server).update(d -> {
                var restored = new ArrayList<>(d.restored());
                if (!restored.contains(m.room)) restored.add(m.room);
                return d.withPending(without(d.pending(), m.room))
                        .withDue(without(d.due(), m.room))
                        .withRestored(restored);
            });
            m.mended = true;
            part("finish.state", began);
            began = System.nanoTime();
            afterwards(m.room, "reward", () -> HallRewards.grant(server, m.room));
            part("finish.reward", began);
            began = System.nanoTime();
            afterwards(m.room, "telemetry", () -> Telemetry.note(server, "hall_room_repaired", m.room, null));
            part("finish.telemetry", began);
            finishing = null;
            m.follow.add(new Follow("announcement",
                    () -> HallRewards.announce(server)));
            // Each furniture part is a separate follow-up, so each is guarded and timed on its
            // own.
            for (var part : HallFurniture.parts(server))
                m.follow.add(new Follow("furniture." + part.name(), part.run()));
            m.follow.add(new Follow("ledgers",
                    () -> Hall.refreshLedgers(server)));
            m.follow.add(new Follow("waypoints",
                    () -> Waypointing.sync(server)));
            // Only a placed Hall sounds the mend and plays its music.
            if (m.data.placed()) {
                m.follow.add(new Follow("cue",
                        () -> heard(server, level, HallState.peek(server).data(), m.room,
                                cueFor(server, m.room))));
                m.follow.add(new Follow("music",
                        () -> MusicMoments.roomRestored(server, HallLayout.box(
                                HallState.peek(server).data()))));
            }
            for (var listener : MENDED) {
                var id = listener.getClass().getName();
                m.follow.add(new Follow("listener."
                        + id.substring(id.lastIndexOf('.') + 1).replaceAll("\\$\\$.*", ""), () -> {
                    try (var _l = Perf.time("hall.seams");
                            var _c = Perf.time(HallFurniture.seamLabel(listener))) {
                        listener.accept(server, m.room);
                    }
                }));
            }
            // A placed Hall runs its follow-ups in later steps.
            if (m.data.placed()) return false;
        }
        while (!m.follow.isEmpty()) {
            var f = m.follow.poll();
            m.kind = "after." + f.name;
            finishing = m;
            afterwards(m.room, f.name, f.action);
            finishing = null;
            // A placed Hall runs one follow-up per step and reports done once none are left.
            // Otherwise the loop drains them all now.
            if (m.data.placed()) return m.follow.isEmpty();
        }
        return true;
    }

    /**
     * Sounds the mend's cue from the room's ledger to players near the Hall's centre, at most once
     * per merge window each, and records who was near.
     */
    static void heard(
            MinecraftServer server, ServerLevel level, HallStateData data, String room, String id) {
        // Cleared up front, so after a throw it holds only players reached before the failure, or
        // none.
        HEARD_BY.clear();
        try {
            var seat = HallLayout.ledger(data, HallCatalog.room(room));
            var centre = HallLayout.centre(data);
            int radius = HallKeys.hallHeardRadius();
            // The cue sounds from the ledger, so its reach adds the ledger's distance from the centre.
            int reach = radius + (int) Math.ceil(Math.sqrt(seat.distSqr(centre)));
            double housed = (double) radius * radius;
            var cue = Signals.cue(id);
            long now = level.getGameTime();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // A player counts only when in the same level and within the radius of the Hall's
                // centre, not the ledger.
                if (player.level() != level
                        || player.distanceToSqr(centre.getX() + 0.5, centre.getY() + 0.5,
                                centre.getZ() + 0.5) > housed) continue;
                var earlier = LAST_HEARD.get(player.getUUID());
                // A game time earlier than the stored one, as after a time reset, sounds again and
                // does not stay muted.
                if (earlier == null || now < earlier || now - earlier >= HEARD_MERGE_TICKS) {
                    LAST_HEARD.put(player.getUUID(), now);
                    Signals.emitToWithin(player, seat, Signals.Tier.MAJOR, cue, reach);
                }
                // Players inside the merge window still count as having heard, even though no cue
                // was sent to them.
                HEARD_BY.add(player.getUUID());
            }
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("The Hall's mend of {} could not be sounded: {}",
                    room, e.getMessage());
        }
    }

    /** Who was near enough to hear the last mend. */
    public static List<UUID> lastHeardBy() {
        return List.copyOf(HEARD_BY);
    }

    /**
     * First, in one step, {@link StructureTemplate#updateShapeAtEdge} over the placed cells; then the
     * placed cells' own shapes and neighbours, {@link #SETTLE} per step in the order they were placed.
     */
    private static void settle(ServerLevel level, Mending m) {
        if (!m.edge) {
            // The bounds of the placed cells. The edge update uses a voxel shape just large enough
            // to hold them.
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (var p : m.placed) {
                x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
                x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
            }
            DiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(
                    x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1);
            for (var p : m.placed) shape.fill(p.getX() - x0, p.getY() - y0, p.getZ() - z0);
            StructureTemplate
                    .updateShapeAtEdge(level, 3, shape, x0, y0, z0);
            m.edge = true;
            return;
        }
        // Continues from where the last settle stopped, in the order the cells were placed.
        int end = Math.min(m.placed.size(), m.settled + SETTLE);
        for (int i = m.settled; i < end; i++) {
            var pos = m.placed.get(i);
            var state = level.getBlockState(pos);
            var shaped = Block.updateFromNeighbourShapes(state, level, pos);
            // Flags 18 send the change to clients without neighbour updates. Neighbours are then
            // updated explicitly on the next line.
            if (state != shaped) level.setBlock(pos, shaped, 18);
            level.updateNeighborsAt(pos, shaped.getBlock());
        }
        m.settled = end;
    }

    /**
     * The restored cells a ghost preview would show for the room: where the world holds air or the
     * ruin's block, nearest the ledger first and capped by the config.
     */
    public static List<GhostPreview.Cell> ghostCells(
            ServerLevel level, HallStateData data, String room) {
        try (var _p = Perf.time("hall.ghost")) {
            return ghost(level, data, room);
        }
    }

    private static List<GhostPreview.Cell> ghost(ServerLevel level, HallStateData data, String room) {
        // An unplaced Hall or an unknown room has no preview.
        if (!data.placed() || !HallCatalog.ROOM_IDS.contains(room)) return List.of();
        // Only read where the room's centre is loaded.
        var box = HallLayout.roomBox(data, room);
        if (!level.hasChunkAt(BlockPos.containing(box.getCenter()))) return List.of();
        var part = HallLayout.templateName(room);
        if (!HallTemplates.has(part + "_ruin") || !HallTemplates.has(part + "_restored")) return List.of();
        var ruin = HallTemplates.world(data, part, false, 0);
        var restored = HallTemplates.world(data, part, true, 0);
        var ledger = HallLayout.ledger(data, HallCatalog.room(room));
        var cells = new ArrayList<GhostPreview.Cell>();
        restored.forEach((pos, state) -> {
            var was = ruin.get(pos);
            var now = level.getBlockState(pos);
            // A cell is shown only where the world differs from the restored block and holds air
            // or the ruin's block. Cells a player has built over are left out.
            if (!state.isAir() && !now.is(state.getBlock())
                    && (now.isAir() || (was != null && now.is(was.getBlock()))))
                cells.add(new GhostPreview.Cell(pos, state.getBlock()));
        });
        // Nearest the ledger first, ties by position.
        cells.sort(Comparator.comparingDouble((GhostPreview.Cell c) -> c.pos().distSqr(ledger))
                .thenComparing(c -> c.pos()));
        int cap = SkyblockConfig.get().ghostPreviewMaxCells;
        // Copies the capped sublist so the result does not share the sorted list's storage.
        return cells.size() > cap ? new ArrayList<>(cells.subList(0, cap)) : cells;
    }

    private static List<String> without(List<String> list, String room) {
        var out = new ArrayList<>(list);
        out.remove(room);
        return out;
    }

    /** Lets through only the cells whose index, counted over every cell it sees, lies in [from, to). */
    private static final class Window implements StructureProcessor {
        /**
         * The codec only rebuilds a window that lets every cell through. A window's range and
         * count are not serialised.
         */
        private static final MapCodec<Window> CODEC =
                MapCodec.unit(() -> new Window(0, Integer.MAX_VALUE));

        private final int from;
        private final int to;
        private int seen;

        Window(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public StructureTemplate.@Nullable StructureBlockInfo processBlock(
                LevelReader level,
                BlockPos offset,
                BlockPos pos,
                BlockPos pivot,
                StructureTemplate.StructureBlockInfo current,
                StructurePlaceSettings settings) {
            // The index counts every cell offered, including those rejected. Because this
            // processor comes first in the lay, indices are template positions.
            int n = seen++;
            return n >= from && n < to ? current : null;
        }

        @Override
        public MapCodec<? extends StructureProcessor> codec() {
            return CODEC;
        }
    }

    /**
     * Lets a cell be laid only where {@link HallRepairRules#mayRestore} allows it, given the block
     * now there, the ruin's block and whether a container there holds items; records what it lets
     * through.
     */
    private record Owned(Map<BlockPos, BlockState> ruin, List<BlockPos> placed)
            implements StructureProcessor {
        private static final MapCodec<Owned> CODEC =
                MapCodec.unit(() -> new Owned(Map.of(), new ArrayList<>()));

        @Override
        public StructureTemplate.@Nullable StructureBlockInfo processBlock(
                LevelReader level,
                BlockPos offset,
                BlockPos pos,
                BlockPos pivot,
                StructureTemplate.StructureBlockInfo current,
                StructurePlaceSettings settings) {
            var at = current.pos();
            var now = level.getBlockState(at);
            var was = ruin.get(at);
            // Notes whether the block now there is a container holding items, so the rules can
            // keep a filled container from being replaced.
            var holds = level.getBlockEntity(at) instanceof Container hold
                    && !hold.isEmpty();
            if (!HallRepairRules.mayRestore(now.isAir(), was != null && now.is(was.getBlock()),
                    now.is(current.state().getBlock()), holds)) return null;
            // The position is stored immutable, because the position passed in may be a mutable
            // one.
            placed.add(at.immutable());
            return current;
        }

        @Override
        public MapCodec<? extends StructureProcessor> codec() {
            return CODEC;
        }
    }
}
