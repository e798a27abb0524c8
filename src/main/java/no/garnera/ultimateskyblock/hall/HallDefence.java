/*
 * Runs the hall's repair night, when raiders come for the hearth campfire while pending rooms wait
 * to be mended at dawn. At dusk Threat asks `due`, which either announces a wait or stores a
 * `Start` in `asked`. `idle` then polls until Threat names this event as holder and calls `begin`,
 * which builds the static `night`. While it is set, the tick hook runs `pass` every PASS ticks and
 * submits spawn drains through the work queue. `pass` checks for forfeits, the lit hearth and
 * dawn, raises waves, counts smothering and sends raiders walking. `finish` removes the raiders,
 * saves the outcome and releases the claim, and `gate`, `mendCue` and `mendsAtDawn` read that
 * saved outcome.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.festival.Festivals;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.BossBars;
import no.garnera.ultimateskyblock.ui.HoldLine;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The repair night: raiders come for the hall's hearth while the pending rooms wait to mend at dawn.
 */
public final class HallDefence {
    /**
     * Claim name passed to Threat; comparing the current holder with it tells this night's claim
     * apart from another event's.
     */
    public static final String EVENT = "hall_defence";
    /**
     * Entity tag set on every raider; the ENTITY_LOAD hook discards any tagged mob that the live
     * night's `live` map does not hold.
     */
    public static final String TAG = "ultimateskyblock.hall_defence";
    /**
     * Ticks between passes, and also the step by which each mob's smother counter grows in one
     * pass.
     */
    static final int PASS = 5;
    /**
     * Interval for the hall and presence checks, the period of the idle poll, and the usual path
     * back-off in night age.
     */
    static final int GOAL_EVERY = 20;
    /** Spawns taken off the queue per drain. */
    public static final int SPAWNS_PER_TICK = 2;
    /** Estimated cost of a spawn job, in microseconds. */
    private static final int SPAWN_JOB_MICROS = 1_200;
    /** Estimated cost of a cue job, in microseconds. */
    private static final int CUE_JOB_MICROS = 1_500;
    /** After this many ticks a submitted drain is taken as lost. */
    private static final int DRAIN_LOST_TICKS = 40;
    private static final double PLAYER_NEAR = 4.0;
    /** Ticks before the day's end from which the night counts as watched to dawn. */
    private static final long WATCHED_TO = 100L;
    /** The hearth itself, not a room the night defends. */
    private static final String HEARTH_ROOM = "hearth";
    /**
     * Copies the pending list, so the caller may change the result without touching the saved
     * data, then removes one "hearth" entry; pending [hearth, library] gives [library].
     */
    static List<String> rooms(HallStateData data) {
        List<String> out = new java.util.ArrayList<>(data.pending());
        out.remove(HEARTH_ROOM);
        return out;
    }
    /** The affixes an elite raider rolls from. */
    private static final String[] ELITE_AFFIXES = {"swift", "armoured", "frostbite", "warded", "mending"};
    /** Whether the server's day is a festival day. */
    public static java.util.function.Predicate<MinecraftServer> festivalDay = Festivals::isFestivalDay;
    /** One night's state. */
    private static final class Night {
        /**
         * Day number of the dusk, the overworld clock divided by 24000 and rounded down; a dawn
         * counts for this night when it falls on day + 1.
         */
        final long day;
        /**
         * Overworld clock when `begin` ran; dawn, skip and wave timing are measured from it.
         */
        final long beginClock;
        final boolean quiet;
        final List<String> rooms;
        final List<DefenceWaves.Wave> plan;
        final int startEmbers;
        /**
         * Drops through `smother`; the bar shows embers / startEmbers, and reaching zero ends the
         * night as OUT.
         */
        int embers;
        /**
         * Number of waves already risen, which is also the index of the next wave in `plan` and
         * the wave number given to each spawn.
         */
        int risen;
        /**
         * Ticks counted in GOAL_EVERY steps with no living crew near the hearth; reset to zero as
         * soon as someone is near.
         */
        int away;
        /**
         * Grows by PASS on each pass; `noPath` deadlines and `Shared` ages are compared with it.
         */
        int age;
        /**
         * Rotates through the free cells across all waves, so one wave's spawns spread over the
         * cells; it also feeds each spawn's seed.
         */
        int cursor;
        /**
         * Clock seen at the previous pass, zero until the first pass sets it to beginClock; the
         * dawn check reads it before it is updated.
         */
        long lastClock;
        /** Last server tick the Threat claim was refreshed. */
        long heldAt;
        /**
         * Set when any player dies while the night runs; a held night without deaths earns the
         * feat.
         */
        boolean died;
        BossBars.@Nullable Bar bar;
        /**
         * Raiders in spawn order; `walk` cycles through it with walkAt.
         */
        final List<UUID> mobs = new ArrayList<>();
        /**
         * UUID to mob for every raider the night still tracks; withdrawal, smothering and the load
         * hook all read it.
         */
        final Map<UUID, Mob> live = new HashMap<>();
        /**
         * Ticks each mob has stayed within smother reach; rebuilt on each pass, so a mob that
         * leaves reach starts over.
         */
        final Map<UUID, Integer> smother = new HashMap<>();
        BlockPos hearth = BlockPos.ZERO;
        /**
         * Air cell beside the hearth used as the path target, since the campfire itself is not a
         * place to stand.
         */
        BlockPos stand = BlockPos.ZERO;
        /**
         * Centre of the hearth block, kept so distance checks need no new arithmetic each pass.
         */
        double hx;
        double hy;
        double hz;
        /** Spawn cells far enough from the hearth. */
        List<BlockPos> cells = List.of();
        /** Wave spawns waiting for the drain. */
        final ArrayDeque<Pending> queue = new ArrayDeque<>();
        /**
         * True while a drain job is submitted but has not run; together with drainAt it lets the
         * tick hook spot a job that was lost.
         */
        boolean drainQueued;
        /** Per wave: mobs made, and mobs that reached the hearth. */
        final int[] made = new int[8];
        final int[] reached = new int[8];
        /**
         * Wave number (the `risen` count at spawn time, starting at 1) for each spawned raider,
         * used to bucket `reached`.
         */
        final Map<UUID, Integer> waveOf = new HashMap<>();
        /**
         * Makes each mob count once in `reached`, however many passes it spends at the hearth.
         */
        final java.util.Set<UUID> reachedSet = new java.util.HashSet<>();
        /** The night's age before which a mob is not walked again. */
        final Map<UUID, Integer> noPath = new HashMap<>();
        /** A mob's spawn cell, the key of the shared path. */
        final Map<UUID, BlockPos> origin = new HashMap<>();
        /** Where a mob stood at the last walk visit; barely moved means stuck. */
        final Map<UUID, Vec3> lastSent = new HashMap<>();
        /** A path found from a spawn cell, reused by later mobs from the same cell. */
        final Map<BlockPos, Shared> shared = new HashMap<>();
        /**
         * Rotating start index into `mobs`, so each pass offers path searches to different
         * raiders.
         */
        int walkAt;
        int drainAt;

        /**
         * Starts current embers equal to startEmbers, so the bar begins full.
         */
        Night(long day, long beginClock, boolean quiet, List<String> rooms, List<DefenceWaves.Wave> plan, int embers) {
            this.day = day;
            this.beginClock = beginClock;
            this.quiet = quiet;
            this.rooms = rooms;
            this.plan = plan;
            this.startEmbers = embers;
            this.embers = embers;
        }
    }

    /**
     * The running night, or null between nights; queued jobs hold their own reference and do
     * nothing unless it is still this one.
     */
    private @Nullable static Night night;
    /**
     * Set by `due` when dusk starts a night, and cleared by `idle` once the night begins or the
     * day has changed.
     */
    private @Nullable static Start asked;
    /**
     * The idle poll runs when the server tick modulo GOAL_EVERY equals this, e.g. ticks 11, 31,
     * 51.
     */
    private static final int IDLE_PHASE = 11;

    private static String lastBundleRoom = "";
    private @Nullable static Component lastBundleLine;
    /**
     * At most this many path searches are submitted in one pass.
     */
    private static final int PATHS_PER_PASS = 2;
    private static final int PATH_JOB_MICROS = 3_000;
    /**
     * A search slower than 3 ms (in nanoseconds) makes the mob wait SLOW_WAIT_TICKS before it is
     * walked again.
     */
    private static final long SLOW_SEARCH_NANOS = 3_000_000L;
    /** How long a spawn cell's shared path stays usable, in ticks. */
    private static final int SHARED_TICKS = 1_200;
    private static final int SLOW_WAIT_TICKS = 80;
    /**
     * Follow range set only for the duration of a search, so the path can reach the hearth from
     * far spawn cells.
     */
    private static final double WALK_RANGE = 20.0;
    /**
     * Node multiplier for the search, set back to 1.0 afterwards in a finally block.
     */
    private static final float WALK_NODES = 0.5F;

    /**
     * A path cached per spawn cell together with the night age at which it was stored.
     */
    private static final class Shared {
        /** Each user takes a copy of the path. */
        final net.minecraft.world.level.pathfinder.Path path;
        final int age;

        Shared(net.minecraft.world.level.pathfinder.Path path, int age) {
            this.path = path;
            this.age = age;
        }
    }

    /** A queued wave spawn. */
    private record Pending(String kind, BlockPos cell, long seed) {
    }

    /** The dusk question, answered and waiting for the Threat claim. */
    private record Start(long day, boolean quiet, List<String> rooms) {
    }

    /**
     * Only static members; no instances are made.
     */
    private HallDefence() {
    }

    /** Plays a cue to each player in earshot, through the work queue when it takes the job. */
    private static void cue(Night state, ServerLevel level, BlockPos at, Signals.Tier tier, String id) {
        // The cue is looked up once, and players are filtered by the squared reach; reach 16
        // admits a player 10 blocks away (100 ≤ 256).
        Signals.Cue cue = Signals.cue(id);
        int reach = cue.spec().reach();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level
                    || player.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > (double) reach * reach) {
                continue;
            }
            // The queued job checks again that the night is the same one and that the player is
            // still connected, because the job may run later.
            boolean submitted = WorkQueue.submit(HallDefence.class, CUE_JOB_MICROS, () -> {
                if (night == state && !player.hasDisconnected()) Signals.emitTo(player, at, tier, cue);
            });
            // When the queue refuses the job, the cue plays at once instead of being dropped.
            if (!submitted) Signals.emitTo(player, at, tier, cue);
        }
    }

    /**
     * Wires every hook: the dusk question, the dawn, gate and mend-cue callbacks of HallRepair,
     * server start and stop, the tick loop, sleep, death and entity load.
     */
    public static void register() {
        Threat.atDusk(EVENT, HallDefence::due);
        HallRepair.onDawn(HallDefence::dawn);
        HallRepair.gate(HallDefence::gate);
        HallRepair.mendCue(HallDefence::mendCue);
        ServerLifecycleEvents.SERVER_STARTED.register(HallDefence::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(_s -> forgetSession());
        // With a night running, this drains spawns and runs passes; with none, it polls `idle`
        // every GOAL_EVERY ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            int tick = server.getTickCount();
            if (night != null) {
                /* A drain that never ran must not block the queue forever. */
                if (!night.queue.isEmpty() && night.drainQueued && tick - night.drainAt > DRAIN_LOST_TICKS) {
                    night.drainQueued = false;
                }
                // At most one drain is in flight; `n` is captured so a job from an ended night
                // only clears its own flag and spawns nothing.
                if (!night.queue.isEmpty() && !night.drainQueued) {
                    night.drainQueued = true;
                    night.drainAt = tick;
                    var n = night;
                    var submitted = no.garnera.ultimateskyblock.core.WorkQueue.submit(HallDefence.class,
                            SPAWN_JOB_MICROS, () -> {
                        n.drainQueued = false;
                        if (night == n) drain(server);
                    });
                    // A refused submit clears the flag, so the next tick tries again.
                    if (!submitted) n.drainQueued = false;
                }
                // `Features.guard` with the "defence" key runs the pass, timed under Perf.
                if (tick % PASS == 0) {
                    Features.guard("defence", () -> {
                        try (var perf = Perf.time("defence.active")) {
                            pass(server);
                        }
                    });
                }
            } else if (tick % GOAL_EVERY == IDLE_PHASE) {
                // Idle polling only happens in skyblock worlds with the hall enabled.
                if (!SkyblockState.isSkyblock(server)
                        || !SkyblockConfig.get().hallEnabled) return;
                Features.guard("defence", () -> {
                    try (var perf = Perf.time("defence.tick")) {
                        idle(server);
                    }
                });
            }
        });
        /* A player lying down during a night with raiders is warned. */
        net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.START_SLEEPING.register((player, pos) -> {
            // Quiet nights spawn no raiders, so sleepers are warned only on nights with raiders.
            if (player instanceof ServerPlayer sp && night != null && !night.quiet) {
                warnSleepers(sp.level().getServer(), sp);
            }
        });
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((mob, source) -> {
            // Any player's death marks the night, which withholds the HELD feat in `finish`.
            if (night != null && mob instanceof ServerPlayer) {
                night.died = true;
            }
        });
        /* A tagged mob that no live night claims goes. */
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof Mob
                    && entity.entityTags().contains(TAG)
                    && (night == null || !night.live.containsKey(entity.getUUID()))) {
                // The discard is scheduled on the server rather than done inside the load
                // callback.
                world.getServer().execute(entity::discard);
            }
        });
    }

    public static boolean running(MinecraftServer server) {
        // Reads only the static night; the server argument is not used.
        return night != null;
    }

    public static int embers() {
        return night == null ? 0 : night.embers;
    }

    public static int risen() {
        return night == null ? 0 : night.risen;
    }

    public static int waves() {
        return night == null ? 0 : night.plan.size();
    }

    public static List<UUID> mobs() {
        // Returns a copy, so callers cannot change the night's list.
        return night == null ? List.of() : List.copyOf(night.mobs);
    }

    public static BossBars.@Nullable Bar bar() {
        return night == null ? null : night.bar;
    }

    public static @Nullable Component lastBundleLine() {
        return lastBundleLine;
    }

    public static String lastBundleRoom() { return lastBundleRoom; }

    public static String lastWave() {
        // Both numbers come from the latest wave: lastFree is set in `rise`, and lastMade is reset
        // there and then raised by each successful drain spawn.
        return lastFree + " free cells, " + lastMade + " made";
    }

    private static int lastFree;
    private static int lastMade;

    /** Takes a mob made elsewhere into tonight's crowd. */
    public static void adopt(Mob mob) {
        // An adopted mob gets no waveOf or origin entry, so its reach counts under index 1 and
        // every walk for it runs a fresh search.
        if (night != null) {
            mob.addTag(TAG);
            night.mobs.add(mob.getUUID());
            night.live.put(mob.getUUID(), mob);
        }
    }

    /** Forgets the night without withdrawing its mobs, hiding its bar. */
    public static void forgetSession() {
        // The mobs stay in the world untouched; only the bar is hidden and the statics are
        // cleared.
        if (night != null && night.bar != null) BossBars.hide(night.bar);
        night = null;
        asked = null;
        /* A new session starts without the last one's bundle line. */
        lastBundleRoom = "";
        lastBundleLine = null;
    }

    /** Points per wave: the threat budget scaled by the rooms at stake and by past failures. */
    public static int pointsPerWave(MinecraftServer server) {
        // Reads the saved hall data; with no pending rooms the rooms factor still uses 1, and past
        // failures feed the retry factor.
        HallStateData data = HallState.peek(server).data();
        SkyblockConfig cfg = SkyblockConfig.get();
        double roomsFactor = DefenceRules.roomsFactor(Math.max(1, rooms(data).size()), cfg.defenceExtraRoomFactor, cfg.defenceRoomsFactorMax);
        DefenceRules.Retry retry = DefenceRules.retry(data.run().failed(), cfg.defenceRetryFactor, cfg.defenceQuietAfter);
        return DefenceRules.wavePoints(Threat.budget(server), cfg.defenceWaveFactor, cfg.defenceWaveMin, roomsFactor, retry.factor());
    }

    /** Whether the repairs mend at this dawn. */
    public static boolean mendsAtDawn(MinecraftServer server) {
        // A night already past dawn is settled first, so the outcome read below is final.
        settleDawn(server);
        HallRun.Night saved = HallState.peek(server).data().run().night();
        // Today's day number; saved.day() is the dusk day, so a night begun on day 5 belongs to
        // the dawn of day 6, and any other saved night counts as none.
        long today = Math.floorDiv(server.overworld().getOverworldClockTime(), 24000L);
        DefenceRules.Outcome tonight = saved.day() + 1 == today ? DefenceRules.Outcome.of(saved.state()) : null;
        return DefenceRules.mendsAtDawn(peaceful(server), SkyblockConfig.get().defenceEnabled, tonight);
    }

    private static boolean peaceful(MinecraftServer server) {
        return server.getWorldData().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL;
    }

    /** A room's last bundle was worked: tells the player what tonight holds. */
    static void lastBundle(MinecraftServer server, ServerPlayer player, String room) {
        // A hearth bundle keeps the previous room; a library bundle sets it to "library".
        lastBundleRoom = HEARTH_ROOM.equals(room) ? lastBundleRoom : room;
        if (HEARTH_ROOM.equals(room) || peaceful(server) || !SkyblockConfig.get().defenceEnabled) return;
        no.garnera.ultimateskyblock.ui.Hints.on(player, "hall_room_last_bundle");
        // Another event holding the claim gets its hold line; otherwise the player is told
        // tonight's room is at stake.
        Optional<String> holder = Threat.holder(server).filter(h -> !EVENT.equals(h));
        lastBundleLine = holder.isPresent()
                ? no.garnera.ultimateskyblock.ui.HoldLine.of(holder.get())
                : Component.translatable("defence.ultimateskyblock.tonight", roomName(room));
        // The line is stored as well as sent, so lastBundleLine can show it again later.
        Overlay.sendQueued(player, lastBundleLine);
    }

    /** The cue a mend plays: only after a held night. */
    static String mendCue(MinecraftServer server, String room) {
        // Returns "defence.held" only when the saved night for the day before today was held and
        // the defence applies; otherwise null.
        HallRun.Night saved = HallState.peek(server).data().run().night();
        long today = Math.floorDiv(server.overworld().getOverworldClockTime(), 24000L);
        boolean tonightIsHeld = "held".equals(saved.state()) && saved.day() + 1 == today;
        return tonightIsHeld && !peaceful(server) && SkyblockConfig.get().defenceEnabled ? "defence.held" : null;
    }

    static void dawn(MinecraftServer server) {
        // A dawn hook that settles a night whose pass has not yet seen dawn.
        settleDawn(server);
    }

    /** The hearth and the shell always open; other rooms wait on the night. */
    static boolean gate(MinecraftServer server, String key) {
        if (HEARTH_ROOM.equals(key) || "shell".equals(key)) return true;
        // Other rooms open only when `mendsAtDawn` allows it.
        return mendsAtDawn(server);
    }

    private static boolean capstoneTonight(MinecraftServer server) {
        return no.garnera.ultimateskyblock.hall.Capstone.tonight(server);
    }

    /**
     * Answers Threat's dusk question; true claims the night, and the night itself starts later in
     * `idle` once the claim is granted.
     */
    public static boolean due(MinecraftServer server) {
        try {
            // No new night while one is running or outside an enabled skyblock hall.
            if (!SkyblockState.isSkyblock(server) || !SkyblockConfig.get().hallEnabled || night != null) {
                return false;
            }
            if (capstoneTonight(server)) {
                return false; /* the capstone owns this night */
            }
            HallStateData data = HallState.peek(server).data();
            List<String> rooms = rooms(data);
            // An unplaced hall, or no pending rooms besides the hearth, gives no night.
            if (!data.placed() || rooms.isEmpty()) return false;
            SkyblockConfig cfg = SkyblockConfig.get();
            Optional<String> holder = Threat.holder(server);
            // Another event's claim, or a capstone night, counts as an event holding the night.
            boolean eventHolds = holder.isPresent() && !EVENT.equals(holder.get()) || capstoneTonight(server);
            DefenceRules.Retry retry = DefenceRules.retry(data.run().failed(), cfg.defenceRetryFactor, cfg.defenceQuietAfter);
            // `DefenceRules.dusk` picks the case from peace, the config, the festival day, nearby
            // crew, other events and whether retries have turned nights quiet.
            DefenceRules.Dusk dusk = DefenceRules.dusk(
                    peaceful(server), cfg.defenceEnabled, festivalDay.test(server),
                    crewNear(server, data), eventHolds, retry.quiet());
            long day = Math.floorDiv(server.overworld().getOverworldClockTime(), 24000L);
            switch (dusk) {
                // Returns false without any message.
                case MEND_AS_4_0 -> {
                    return false;
                }
                case WAIT_FESTIVAL -> {
                    // Waits name the first pending room and are noted as skipped in telemetry.
                    waits(server, Component.translatable("defence.ultimateskyblock.wait.festival", roomName(rooms.get(0))));
                    return false;
                }
                case WAIT_AWAY -> {
                    waits(server, Component.translatable("defence.ultimateskyblock.wait.away", roomName(rooms.get(0))));
                    return false;
                }
                case WAIT_EVENT -> {
                    waits(server, HoldLine.of(holder.orElse("")));
                    return false;
                }
                default -> {
                }
            }
            // Any other case starts a night; QUIET makes it a night without raiders. The room list
            // is a snapshot, checked again in `begin`.
            asked = new Start(day, dusk == DefenceRules.Dusk.QUIET, rooms);
            return true;
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.error("The repair night's dusk question failed", e);
            return false;
        }
    }

    /** A night that waits is noted as skipped and told to everyone. */
    private static void waits(MinecraftServer server, Component line) {
        Telemetry.note(server, "defence_end", DefenceRules.Outcome.SKIPPED.word(), null);
        server.getPlayerList().getPlayers().forEach(p -> Overlay.sendQueued(p, line));
    }

    private static Component roomName(String room) {
        return Component.translatable("hall.ultimateskyblock.room." + room);
    }

    /**
     * Crew counts as near when any living player is within the configured radius of the hearth.
     */
    private static boolean crewNear(MinecraftServer server, HallStateData data) {
        return near(server, HallLayout.hearth(data));
    }

    /**
     * Only living players in the overworld count, compared by squared distance: radius 16 admits a
     * player 10 blocks off (100 ≤ 256).
     */
    private static boolean near(MinecraftServer server, BlockPos hearth) {
        double radius = SkyblockConfig.get().defenceRadius;
        for (ServerPlayer player : Ghosts.living(server)) {
            if (player.level() == server.overworld()
                    && player.distanceToSqr(hearth.getX() + 0.5, hearth.getY() + 0.5, hearth.getZ() + 0.5) <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Begins the night only once Threat names EVENT as holder; an answer from an earlier day is
     * dropped without starting.
     */
    private static void idle(MinecraftServer server) {
        Start start = asked;
        if (start == null) return;
        long day = Math.floorDiv(server.overworld().getOverworldClockTime(), 24000L);
        if (day != start.day()) {
            asked = null;
            return;
        }
        if (!Threat.holder(server).map(EVENT::equals).orElse(false)) return;
        asked = null;
        begin(server, start);
    }

    /** Warns the player entering bed and everyone already asleep. */
    private static void warnSleepers(MinecraftServer server, @Nullable ServerPlayer entering) {
        // Warns the player entering bed, or with none given, every sleeping player.
        Component line = Component.translatable("defence.ultimateskyblock.sleep");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean sleeps = player.isSleeping();
            if (player == entering || sleeps) {
                Overlay.sendQueued(player, line);
            }
        }
    }

    /**
     * Builds the night from the dusk answer, lights the hearth, shows the bar, saves "running" and
     * announces the start.
     */
    private static void begin(MinecraftServer server, Start start) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = server.overworld();
        HallStateData data = HallState.peek(server).data();
        // Copies the list, so `retainAll` does not touch the Start record's list.
        List<String> rooms = new ArrayList<>(start.rooms());
        /* Only rooms still pending face tonight. */
        rooms.retainAll(data.pending());
        // The claim is already held at this point, so it is released when nothing is left to
        // defend or a capstone takes the night.
        if (rooms.isEmpty() || capstoneTonight(server)) {
            Threat.release(server, EVENT);
            return;
        }
        long clock = level.getOverworldClockTime();
        // The team's open tier, raised to at least 1.
        int tier = Math.max(1, TeamState.get(server).openTier());
        int points = pointsPerWave(server);
        // A quiet night gets an empty plan, so `pass` never raises a wave.
        List<DefenceWaves.Wave> plan = start.quiet()
                ? List.of()
                : DefenceWaves.plan(
                        tier,
                        cfg.defenceWavesByTier,
                        points,
                        level.getSeed() ^ start.day() * 0x9E3779B97F4A7C15L,
                        new DefenceRules.Costs(
                                cfg.defenceCreeperCost, cfg.defenceWitchCost,
                                cfg.threatCostPerAffix, cfg.defenceEliteFromTier));
        Night state = new Night(start.day(), clock, start.quiet(), rooms, plan, cfg.defenceEmbers);
        // The first Threat renewal comes RENEW_TICKS after begin.
        state.heldAt = server.getTickCount();
        // The night is set before the bar is made, so `viewer` can see it.
        night = state;
        BlockPos hearth = HallLayout.hearth(data);
        state.hearth = hearth;
        state.hx = hearth.getX() + 0.5;
        state.hy = hearth.getY() + 0.5;
        state.hz = hearth.getZ() + 0.5;
        state.stand = standBeside(level, hearth);
        /* Only spawn cells at least the configured distance from the hearth are used. */
        List<BlockPos> far = new ArrayList<>();
        for (BlockPos cell : HallLayout.defenceSpawns(data)) {
            // With a minimum of 8, a cell 6 east and 6 south of the hearth, about 8.49 away, is
            // kept.
            if (Math.sqrt(cell.distSqr(hearth)) >= cfg.defenceSpawnMinDistance) far.add(cell);
        }
        // Immutable copy; `rise` reads it for every wave.
        state.cells = List.copyOf(far);
        light(level, hearth, true);
        /* Only the crew near the hearth sees the bar. */
        state.bar = BossBars.show(level, no.garnera.ultimateskyblock.ui.BossBars.Style.HEARTH, Component.translatable("defence.ultimateskyblock.bar"),
                HallDefence::viewer);
        BossBars.progress(state.bar, 1.0f);
        // Saved as "running", so a server restart finds it and `start` forfeits it.
        save(server, state, "running");
        Signals.emit(level, hearth, Signals.Tier.MAJOR, Signals.cue("defence.begin"));
        Telemetry.note(server, "defence_begin", rooms.size() + ":" + points, null);
        Component line = Component.translatable("defence.ultimateskyblock.begin");
        server.getPlayerList().getPlayers().forEach(player -> Overlay.sendQueued(player, line));
        if (!start.quiet()) {
            warnSleepers(server, null);
        }
    }

    private static BlockPos standBeside(ServerLevel level, BlockPos hearth) {
        // The first horizontal side, in the order of Direction.Plane.HORIZONTAL, with air above a
        // solid block; south when none qualifies.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos cell = hearth.relative(side);
            if (level.getBlockState(cell).isAir() && level.getBlockState(cell.below()).isSolid()) return cell;
        }
        return hearth.relative(Direction.SOUTH);
    }

    private static boolean viewer(ServerPlayer player) {
        // A living teammate in the overworld within 64 blocks of the hearth (4096 is 64 squared)
        // sees the bar.
        Night state = night;
        return state != null
                && no.garnera.ultimateskyblock.hardcore.Ghosts.isLivingTeammate(player)
                && player.level() == player.level().getServer().overworld()
                && player.distanceToSqr(state.hx, state.hy, state.hz) <= 4096.0;
    }

    private static void light(ServerLevel level, BlockPos hearth, boolean lit) {
        /* An unloaded hearth is left alone. */
        if (!level.isLoaded(hearth)) return;
        BlockState state = level.getBlockState(hearth);
        // Only a campfire is changed, and only when its LIT value differs, so no block update is
        // sent needlessly.
        if (!state.is(Blocks.CAMPFIRE)) return;
        if (state.getValue(BlockStateProperties.LIT) != lit) {
            level.setBlock(hearth, state.setValue(BlockStateProperties.LIT, lit), Block.UPDATE_ALL);
        }
    }

    private static boolean lit(ServerLevel level, BlockPos hearth) {
        /* An unloaded hearth counts as lit. */
        if (!level.isLoaded(hearth)) return true;
        BlockState state = level.getBlockState(hearth);
        // A loaded hearth that is not a campfire counts as unlit, so the next pass ends the night
        // as OUT.
        return state.is(Blocks.CAMPFIRE) && state.getValue(BlockStateProperties.LIT);
    }

    private static void save(MinecraftServer server, Night state, String outcome) {
        // Writes the night's day, rooms, embers, waves risen and the given state word into the
        // run.
        HallState.get(server).update(data -> data.withRun(run -> run.withNight(new HallRun.Night(
                state.day, state.rooms, state.embers, state.risen, outcome))));
    }

    /** One pass of the night, every PASS ticks. */
    private static void pass(MinecraftServer server) {
        // Checks run in this order: hall still placed, skip, hearth lit, dawn; claim renewal comes
        // next, then for raider nights presence, rising, smothering and walking.
        Night state = night; if (state == null) return;
        if (state.lastClock == 0L) state.lastClock = state.beginClock; /* first pass */
        state.age += PASS;
        ServerLevel level = server.overworld();
        /* The hall and presence checks run every GOAL_EVERY ticks; dawn and the smother every pass. */
        boolean goals = state.age % GOAL_EVERY == 0;
        if (goals && !HallState.peek(server).data().placed()) {
            finish(server, DefenceRules.Outcome.FORFEIT);
            return;
        }
        BlockPos hearth = state.hearth;
        long clock = level.getOverworldClockTime();
        // `DefenceRules.skipped` judges from the clocks and the count of waves risen; a skipped
        // night is forfeit.
        if (DefenceRules.skipped(state.beginClock, clock, state.risen, state.plan.size())) {
            finish(server, DefenceRules.Outcome.FORFEIT);
            return;
        }
        if (!lit(level, hearth)) {
            // An unlit hearth loses every ember at once and ends the night as OUT.
            state.embers = 0;
            Telemetry.note(server, "defence_ember", "0", null);
            finish(server, DefenceRules.Outcome.OUT);
            return;
        }
        /* The night is held only if the last pass saw the end of the day. */
        if (DefenceRules.dawn(state.beginClock, clock)) {
            // lastClock is the clock from the previous pass: 23920 mod 24000 ≥ 23900 counts as
            // held, while a clock that jumped past dawn from 23800 forfeits.
            boolean watched = Math.floorMod(state.lastClock, 24000L) >= 24000L - WATCHED_TO;
            finish(server, state.quiet ? DefenceRules.Outcome.QUIET : watched ? DefenceRules.Outcome.HELD : DefenceRules.Outcome.FORFEIT);
            return;
        }
        // Updated only after the dawn check, so that check still sees the previous pass.
        state.lastClock = clock;
        /* The night refreshes its Threat claim while it runs. */
        if (server.getTickCount() - state.heldAt >= Threat.RENEW_TICKS) {
            state.heldAt = server.getTickCount();
            Threat.hold(server, EVENT);
        }
        if (state.quiet) return; /* a quiet night spawns nobody */
        if (goals) {
            // Presence is checked only on goal passes, so away grows in GOAL_EVERY steps until
            // `awayForfeit` says the crew has been gone too long.
            if (near(server, hearth)) {
                state.away = 0;
            } else {
                state.away += GOAL_EVERY;
                if (DefenceRules.awayForfeit(state.away, SkyblockConfig.get().defenceForfeitTicks)) {
                    finish(server, DefenceRules.Outcome.FORFEIT);
                    return;
                }
            }
        }
        // At most one wave rises per pass, when the time of day reaches the next wave's time and
        // the clock is not before the start.
        if (state.risen < state.plan.size()
                && Math.floorMod(clock, 24000L) >= state.plan.get(state.risen).time()
                && clock >= state.beginClock) {
            rise(server, level, state, hearth);
        }
        // Smothering comes before walking, so a hearth that runs out of embers ends the night
        // before more paths are asked for.
        if (smother(server, level, state, hearth)) {
            finish(server, DefenceRules.Outcome.OUT);
            return;
        }
        walk(state);
    }

    /** A wave rises: the cue plays now, the spawns queue for the drain. */
    private static void rise(MinecraftServer server, ServerLevel level, Night state, BlockPos hearth) {
        // `risen` grows even when no cell is free, so a wave with every cell blocked is spent
        // without spawns.
        DefenceWaves.Wave wave = state.plan.get(state.risen);
        state.risen++;
        List<BlockPos> free = new ArrayList<>();
        for (BlockPos cell : state.cells) {
            // A cell with a non-spectator player within 4 blocks is skipped, so raiders never
            // appear at someone's feet.
            if (!playerNear(level, cell)) free.add(cell);
        }
        if (!free.isEmpty()) {
            for (String kind : wave.kinds()) {
                // With 3 free cells and cursor 4, the spawn takes cell 1 and cursor becomes 5.
                BlockPos cell = free.get(Math.floorMod(state.cursor++, free.size()));
                // Seed is wave number × 31 + cursor after the step: wave 2 with cursor 5 gives 67.
                state.queue.add(new Pending(kind, cell, state.risen * 31L + state.cursor));
            }
        }
        save(server, state, "running");
        // The cue plays now while the spawns wait for drains.
        cue(state, level, hearth, Signals.Tier.NOTABLE, "defence.wave");
        Telemetry.note(server, "defence_wave", state.risen + ":" + wave.points(), null);
        lastFree = free.size();
        lastMade = 0;
    }

    /** Spawns up to SPAWNS_PER_TICK mobs off the queue. */
    private static void drain(MinecraftServer server) {
        Night state = night; if (state == null) return;
        ServerLevel level = server.overworld();
        // Spawns no more than SPAWNS_PER_TICK per drain; what is left waits for the next drain the
        // tick hook submits.
        for (int i = 0; i < SPAWNS_PER_TICK && !state.queue.isEmpty(); i++) {
            Pending next = state.queue.poll();
            if (spawn(level, state, next.kind(), next.cell(), next.seed())) lastMade++;
        }
    }

    /** Sends up to PATHS_PER_PASS idle raiders on their way to the hearth. */
    private static void walk(Night state) {
        // Size is read once; walkAt keeps turning, so later mobs get their turn on later passes.
        int size = state.mobs.size();
        int asked = 0;
        for (int i = 0; i < size && asked < PATHS_PER_PASS; i++) {
            UUID id = state.mobs.get(Math.floorMod(state.walkAt++, size));
            Mob mob = state.live.get(id);
            // Dead mobs, mobs with a target and mobs still walking a path are left alone.
            if (mob == null || !mob.isAlive()
                    || mob.getTarget() != null
                    || !mob.getNavigation().isDone()) {
                continue;
            }
            Integer wait = state.noPath.get(id);
            // A deadline in night age: the mob is skipped until `age` reaches it.
            if (wait != null && state.age < wait) continue;
            /* Set before the submit, taken back when the queue refuses the job. */
            state.noPath.put(id, state.age + GOAL_EVERY);
            if (no.garnera.ultimateskyblock.core.WorkQueue.submit(HallDefence.class,
                    PATH_JOB_MICROS, () -> goTo(state, id, mob))) {
                asked++;
            } else {
                state.noPath.remove(id);
            }
        }
    }

    private static void goTo(Night state, UUID id, Mob mob) {
        // The job runs later, so it does nothing once the night has changed, the mob has died or
        // it has found a target.
        if (night != state || !mob.isAlive() || mob.getTarget() != null) return;
        BlockPos from = state.origin.get(id);
        Vec3 before = state.lastSent.get(id);
        /* Barely moved since the last visit while still far from the hearth. */
        boolean stuck = before != null
                && mob.position().distanceToSqr(before) < 1.5 * 1.5
                && mob.distanceToSqr(state.hx, state.hy, state.hz) > 16.0;
        state.lastSent.put(id, mob.position());
        boolean atCell = from != null
                && mob.distanceToSqr(from.getX() + 0.5, from.getY(), from.getZ() + 0.5) <= 4.0;
        Shared shared = from == null ? null : state.shared.get(from);
        if (stuck && from != null) {
            /* A stuck mob drops its cell's shared path. */
            state.shared.remove(from);
            shared = null;
        }
        // A fresh shared path is copied for this mob, so followers never share one Path object;
        // e.g. stored at age 100, it serves until age 1300.
        if (atCell && shared != null && state.age - shared.age <= SHARED_TICKS) {
            mob.getNavigation().moveTo(shared.path.copy(), 1.0);
            // A deadline of 0 lets the mob be walked again as soon as its navigation is done.
            state.noPath.put(id, 0);
            return;
        }
        /* The follow range is widened for the search and restored after it. */
        net.minecraft.world.entity.ai.attributes.AttributeInstance range =
                mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        double usual = range == null ? 0 : range.getBaseValue();
        if (range != null) range.setBaseValue(WALK_RANGE);
        long t0 = System.nanoTime();
        mob.getNavigation().setMaxVisitedNodesMultiplier(WALK_NODES);
        net.minecraft.world.level.pathfinder.Path path;
        try {
            // Searches to the stand cell beside the hearth with accuracy 0, under the widened
            // range.
            path = mob.getNavigation().createPath(state.stand, 0);
        } finally {
            if (range != null) range.setBaseValue(usual);
            mob.getNavigation().setMaxVisitedNodesMultiplier(1.0F);
        }
        /* A slow search backs the mob off for longer. */
        boolean slow = System.nanoTime() - t0 > SLOW_SEARCH_NANOS;
        boolean found = path != null && mob.getNavigation().moveTo(path, 1.0);
        // Only a path found from the cell by a mob that is not stuck is stored for later mobs from
        // that cell.
        if (found && atCell && from != null && !stuck) {
            state.shared.put(from, new Shared(path.copy(), state.age));
        }
        if (!found) {
            /* No path: head straight for the hearth. */
            mob.getMoveControl().setWantedPosition(state.hx, state.hearth.getY(), state.hz, 1.0);
        }
        // Back-off: 80 ticks after a slow search, 0 when a path was found, otherwise GOAL_EVERY.
        if (slow) {
            state.noPath.put(id, state.age + SLOW_WAIT_TICKS);
        } else {
            state.noPath.put(id, found ? 0 : state.age + GOAL_EVERY);
        }
    }

    /** Copies of the per-wave counts: mobs made, and mobs that reached the hearth. */
    public static int[][] reachStats() {
        // With no night, both rows are eight zeros.
        return night == null ? new int[][]{new int[8], new int[8]} : new int[][]{night.made.clone(), night.reached.clone()};
    }

    public static int queued() { return night == null ? 0 : night.queue.size(); }

    private static boolean playerNear(ServerLevel level, BlockPos cell) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()
                    && player.distanceToSqr(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5) <= 16.0) {
                return true;
            }
        }
        return false;
    }

    private static boolean spawn(ServerLevel level, Night state, String kind, BlockPos cell, long seed) {
        // `elite` is kept so the affix rise can run after the mob is added.
        boolean elite = "elite".equals(kind);
        EntityType<?> type = switch (kind) {
            case "zombie" -> net.minecraft.world.entity.EntityTypes.ZOMBIE;
            case "skeleton" -> net.minecraft.world.entity.EntityTypes.SKELETON;
            case "spider" -> net.minecraft.world.entity.EntityTypes.SPIDER;
            case "drowned" -> net.minecraft.world.entity.EntityTypes.DROWNED;
            case "creeper" -> net.minecraft.world.entity.EntityTypes.CREEPER;
            case "witch" -> net.minecraft.world.entity.EntityTypes.WITCH;
            // Elites are zombies for even seeds and skeletons for odd ones; seed 67 gives a
            // skeleton.
            case "elite" -> seed % 2 == 0 ? net.minecraft.world.entity.EntityTypes.ZOMBIE
                    : net.minecraft.world.entity.EntityTypes.SKELETON;
            // An unknown kind falls back to a zombie.
            default -> net.minecraft.world.entity.EntityTypes.ZOMBIE;
        };
        if (!(type.create(level, EntitySpawnReason.TRIGGERED) instanceof Mob mob)) return false;
        // Yaw is seed modulo 360, so raiders from one wave face different ways.
        mob.snapTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, seed % 360, 0);
        if (!level.noCollision(mob)) {
            /* One block higher, then give up. */
            mob.snapTo(cell.getX() + 0.5, cell.getY() + 1, cell.getZ() + 0.5, mob.getYRot(), 0);
            if (!level.noCollision(mob)) return false;
        }
        // Equipment and stats are set from the local difficulty, as for a triggered spawn.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.TRIGGERED, null);
        mob.addTag(TAG);
        // Persistence keeps the raider from despawning during the night.
        mob.setPersistenceRequired();
        // The mob is registered in `live` before it is added, so the ENTITY_LOAD hook, which
        // discards tagged mobs missing from it, finds it there.
        state.mobs.add(mob.getUUID());
        state.live.put(mob.getUUID(), mob);
        state.waveOf.put(mob.getUUID(), state.risen);
        state.origin.put(mob.getUUID(), cell.immutable());
        if (!level.addFreshEntity(mob)) {
            // A refused add removes the mob from `mobs` and `live` and reports no spawn.
            state.mobs.remove(mob.getUUID());
            state.live.remove(mob.getUUID());
            return false;
        }
        // Waves past the seventh all count in bucket 7.
        state.made[Math.min(7, state.risen)]++;
        if (elite) {
            /* The elite's affix is rolled from the seed; the rise runs through the work queue when it takes it. */
            String affix = ELITE_AFFIXES[(int) Math.floorMod(seed, (long) ELITE_AFFIXES.length)];
            Runnable rise = () -> {
                // Skipped if the night has ended or the mob has died before the queued job runs.
                if (night != state || !mob.isAlive()) return;
                no.garnera.ultimateskyblock.bestiary.Elites.riseAs(level, mob, null, "Hearth-raider", List.of(affix));
                mob.setCustomName(Component.translatable("defence.ultimateskyblock.elite")
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            };
            if (!no.garnera.ultimateskyblock.core.WorkQueue.submit(
                    HallDefence.class, SPAWN_JOB_MICROS, rise)) {
                rise.run();
            }
        }
        return true;
    }

    /**
     * Returns true when the embers reach zero; otherwise it rebuilds the smother counters and
     * prunes dead mobs.
     */
    private static boolean smother(MinecraftServer server, ServerLevel level, Night state, BlockPos hearth) {
        SkyblockConfig cfg = SkyblockConfig.get();
        double reachSq = cfg.defenceSmotherReach * cfg.defenceSmotherReach;
        boolean pruned = false;
        Map<UUID, Integer> still = new HashMap<>();
        for (Mob mob : state.live.values()) {
            if (!mob.isAlive()) { pruned = true; continue; }
            if (mob.distanceToSqr(state.hx, state.hy, state.hz) > reachSq) continue;
            UUID id = mob.getUUID();
            // Counted once per mob; a mob with no wave number, such as an adopted one, counts in
            // bucket 1.
            if (state.reachedSet.add(id)) state.reached[Math.min(7, state.waveOf.getOrDefault(id, 1))]++;
            Integer before = state.smother.get(id);
            // A new arrival starts at zero and only plays the cue, so a mob that leaves and comes
            // back hears it again.
            if (before == null) {
                /* The cue plays when a mob first reaches the hearth. */
                cue(state, level, mob.blockPosition(), Signals.Tier.NOTABLE, "hearth.smother");
                still.put(id, 0);
                continue;
            }
            // With 60 smother ticks, the counter goes 0, 5 … 55, and on the next pass 55 + 5 ≥ 60
            // costs an ember and resets the counter: one ember per 60 ticks at the hearth.
            if (before + PASS >= cfg.defenceSmotherTicks) {
                state.embers = DefenceRules.embers(state.embers, true);
                still.put(id, 0);
                BossBars.progress(state.bar, state.embers / (float) state.startEmbers);
                Telemetry.note(server, "defence_ember", String.valueOf(state.embers), null);
                cue(state, level, hearth, Signals.Tier.NOTABLE, "hearth.smother");
                // Returns at once; `pass` then finishes the night as OUT.
                if (state.embers <= 0) return true;
            } else {
                still.put(id, before + PASS);
            }
        }
        // Mobs that left reach or died are missing from `still`, so their counters are dropped.
        state.smother.clear();
        state.smother.putAll(still);
        if (pruned) {
            // Dead mobs leave `live` first; `mobs`, `origin` and `lastSent` are then trimmed to
            // match `live`.
            state.live.values().removeIf(mob -> !mob.isAlive());
            state.mobs.removeIf(id -> !state.live.containsKey(id));
            state.origin.keySet().removeIf(id -> !state.live.containsKey(id));
            state.lastSent.keySet().removeIf(id -> !state.live.containsKey(id));
        }
        return false;
    }

    private static void settleDawn(MinecraftServer server) {
        Night state = night;
        if (state == null) return;
        // Only a night whose dawn has come runs an extra pass, which then finishes it; a failure
        // is logged and not passed on to the dawn hooks.
        if (!DefenceRules.dawn(state.beginClock, server.overworld().getOverworldClockTime())) return;
        try {
            pass(server);
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.error("The repair night's dawn failed", e);
        }
    }

    private static void finish(MinecraftServer server, DefenceRules.Outcome outcome) {
        Night state = night; if (state == null) return;
        // Cleared first, so queued jobs and later hooks see no night while the rest of the
        // teardown runs.
        night = null;
        ServerLevel level = server.overworld();
        withdraw(level, state);
        if (state.bar != null) BossBars.hide(state.bar);
        HallStateData data = HallState.peek(server).data();
        SkyblockConfig cfg = SkyblockConfig.get();
        // The failure count after this outcome; the update then marks the run quiet once it
        // reaches defenceQuietAfter.
        int failed = DefenceRules.failuresAfter(data.run().failed(), outcome);
        // Applied to the current data inside the update rather than to the data peeked above.
        HallState.get(server).update(current -> current.withRun(run -> run.withNight(new HallRun.Night(state.day, state.rooms, state.embers, state.risen, outcome.word()))
                        .withFailed(failed)
                        .withQuiet(failed >= cfg.defenceQuietAfter)));
        BlockPos hearth = HallLayout.hearth(data);
        // An outcome that does not mend puts the campfire out; OUT also plays the hearth-out cue.
        if (!outcome.mends()) {
            light(level, hearth, false);
            if (outcome == DefenceRules.Outcome.OUT) {
                Signals.emit(level, hearth, Signals.Tier.NOTABLE, Signals.cue("hearth.out"));
            }
        }
        Threat.release(server, EVENT);
        Telemetry.note(server, "defence_end", outcome.word(), null);
        // Outcomes other than HELD, OUT and QUIET use the forfeit line.
        String key = switch (outcome) {
            case HELD -> "held";
            case OUT -> "out";
            case QUIET -> "quiet";
            default -> "forfeit";
        };
        // Rooms are never empty here, because `begin` returns before building a night when none
        // are left.
        Component line = Component.translatable("defence.ultimateskyblock." + key, roomName(state.rooms.get(0)));
        server.getPlayerList().getPlayers().forEach(p -> Overlay.sendQueued(p, line));
        if (outcome == DefenceRules.Outcome.HELD) {
            Threat.peak(server, "hall");
            server.getPlayerList().getPlayers().forEach(p ->
                    no.garnera.ultimateskyblock.ui.Hints.deed(p, "hall_defence_dawn"));
            // The feat needs a held night in which no player died.
            if (!state.died) Feats.heldTheHall(server);
        }
    }

    private static void withdraw(ServerLevel level, Night state) {
        // Mobs already removed are skipped; the others get a puff of particles and are discarded.
        for (Mob mob : state.live.values()) {
            if (!mob.isRemoved()) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        mob.getX(), mob.getY() + 0.5, mob.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
                mob.discard();
            }
        }
        // Pending spawns are dropped too, so no drain can add raiders afterwards.
        state.queue.clear();
        state.live.clear();
        state.mobs.clear();
    }

    /** Makes and discards one mob of each raider type, and loads the wave cue, ahead of the first night. */
    public static void warm(MinecraftServer server) {
        try {
            ServerLevel level = server.overworld();
            HallStateData data = HallState.peek(server).data();
            // Falls back to the origin when the hall is not placed.
            BlockPos at = data.placed() ? HallLayout.hearth(data) : BlockPos.ZERO;
            EntityType<?>[] types = {net.minecraft.world.entity.EntityTypes.ZOMBIE,
                    net.minecraft.world.entity.EntityTypes.SPIDER, net.minecraft.world.entity.EntityTypes.SKELETON,
                    net.minecraft.world.entity.EntityTypes.DROWNED, net.minecraft.world.entity.EntityTypes.CREEPER,
                    net.minecraft.world.entity.EntityTypes.WITCH};
            for (EntityType<?> type : types) {
                if (type.create(level, EntitySpawnReason.TRIGGERED) instanceof Mob mob) {
                    mob.snapTo(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 0, 0);
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.TRIGGERED, null);
                    // Only the zombie is also warmed for elites.
                    if (type == net.minecraft.world.entity.EntityTypes.ZOMBIE) {
                        no.garnera.ultimateskyblock.bestiary.Elites.warm(level, mob);
                    }
                    mob.discard();
                }
            }
            Signals.cue("defence.wave");
        } catch (RuntimeException e) {
            // A warm-up failure is only logged, so the server start continues.
            UltimateSkyblock.LOGGER.warn("The repair night could not be warmed up: {}", e.toString());
        }
    }

    public static void start(MinecraftServer server) {
        // Clears anything left from a previous session before anything else runs.
        forgetSession();
        if (SkyblockState.isSkyblock(server) && SkyblockConfig.get().hallEnabled
                && SkyblockConfig.get().defenceEnabled && HallState.peek(server).data().placed()) {
            warm(server);
        }
        try {
            // Only a placed hall in a skyblock world can have a saved night to clean up.
            if (!SkyblockState.isSkyblock(server) || !HallState.peek(server).data().placed()) return;
            /* A night still running at the restart is forfeit and its hearth put out. */
            HallRun.Night saved = HallState.peek(server).data().run().night();
            if (!"running".equals(saved.state())) return;
            // Keeps the day, rooms, embers and wave of the saved night and marks it forfeit;
            // unlike `finish`, it leaves the failure count as it is.
            HallState.get(server).update(data -> data.withRun(run -> run
                    .withNight(new HallRun.Night(saved.day(), saved.rooms(), saved.embers(), saved.wave(), "forfeit"))));
            light(server.overworld(), HallLayout.hearth(HallState.peek(server).data()), false);
            // The claim is released too, so the next dusk is not blocked by this event.
            Threat.release(server, EVENT);
            Telemetry.note(server, "defence_end", DefenceRules.Outcome.FORFEIT.word(), null);
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.error("The repair night could not be put away at the start", e);
        }
    }
}
