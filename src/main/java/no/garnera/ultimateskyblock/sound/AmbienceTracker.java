package no.garnera.ultimateskyblock.sound;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.callback.Sites;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.eater.Eater;
import no.garnera.ultimateskyblock.eater.EaterFight;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.fishing.Legends;
import no.garnera.ultimateskyblock.fishing.VoidBobber;
import no.garnera.ultimateskyblock.hall.HallCatalog;
import no.garnera.ultimateskyblock.hall.HallLayout;
import no.garnera.ultimateskyblock.hall.HallState;
import no.garnera.ultimateskyblock.hall.HallStateData;
import no.garnera.ultimateskyblock.hardcore.Wake;
import no.garnera.ultimateskyblock.lore.FarIslets;
import no.garnera.ultimateskyblock.lore.Remains;
import no.garnera.ultimateskyblock.network.AmbiencePayload;
import no.garnera.ultimateskyblock.skill.WaymarkState;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.turn.Turn;
import no.garnera.ultimateskyblock.turn.TurnState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Reads where each player is and pushes one decided ambience choice to their client.
 *
 * <p>The decision ladder and its gates live in one testable place
 * ({@link AmbienceRules}); this class only gathers the facts.
 *
 * <ul>
 *   <li><b>Cheap when idle.</b> Players are re-read in staggered slots, and a
 *       player whose position and answers haven't changed costs a few
 *       compares \u2014 no lookups, no packet. The world lookups never load an
 *       unloaded chunk.</li>
 *   <li><b>Skyforge hum only on a hot forge.</b> {@link #forge(ServerPlayer)}
 *       keeps only the nearest hot skyforge within reach.</li>
 *   <li><b>Teardown on leave.</b> Per-player state is forgotten when the
 *       player leaves (the {@link Leaving} signal).</li>
 * </ul>
 */
public final class AmbienceTracker {

    /**
     * Perf label the sweep is timed under; it is also the one entry returned by perfLabels.
     */
    public static final String PERF = "ambience.tick";

    /**
     * A stamp far enough in the past that the first check always counts as
     * expired. A tick below a stored stamp (the counter went back) also forces
     * a re-read.
     */
    private static final int TICK_REWOUND = Integer.MIN_VALUE / 2;

    /** How often each player is re-read, staggered so one tick is never the whole server. */
    static final int PERIOD = 20;

    /**
     * Reach is in blocks, tested with closerThan, so it is a strict distance from the player's
     * block position.
     */
    private static final int POST_REACH = 12;
    /**
     * The ruin check inflates each site's box by this much, so a player up to this many blocks
     * outside the box still counts as near it.
     */
    private static final int RUIN_REACH = 16;
    /**
     * Passed to Wake.nearVigil as the distance at which a vigil is heard.
     */
    private static final double WAKE_REACH = 8;

    /** Per-player state, keyed by UUID; dropped when the player leaves. */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** The world reports, refreshed together \u2014 they change on events, not per tick. */
    private record World(
            AABB hall,
            List<AABB> mended,
            GlobalPos post,
            List<Remains.Site> remains,
            boolean redMoon,
            boolean turnDay,
            List<GlobalPos> marks
    ) {}

    /**
     * Static-only holder; all state lives in the static fields.
     */
    private AmbienceTracker() {}

    /**
     * Wires three hooks: a sweep after every server tick, a per-player forget on leave, and a full
     * reset when the server stops so the next server starts with no stale world report, home Y or
     * throttle stamps.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(AmbienceTracker::pass);
        Leaving.register("ambience", player -> forget(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The stamps go back to TICK_REWOUND rather than zero, so the first eater and world
            // reads of the next server are always due.
            STATES.clear();
            homeY = Integer.MIN_VALUE;
            eaterAt = TICK_REWOUND;
            world = null;
            worldAt = TICK_REWOUND;
        });
    }

    /** The perf labels this tracker reports. */
    public static java.util.List<String> perfLabels() {
        return java.util.List.of(PERF);
    }

    /** The choice last pushed to this player. */
    public static AmbiencePayload sent(ServerPlayer player) {
        // A player never read has no state and is reported as having been sent NONE.
        State state = STATES.get(player.getUUID());
        return state == null ? AmbiencePayload.NONE : state.sent;
    }

    /** Drop a player's state \u2014 on leave. */
    public static void forget(UUID player) {
        STATES.remove(player);
    }

    /**
     * True while at least one player's last pushed choice is not NONE.
     */
    public static boolean tracking() {
        // Only quiets we actually sent still need a close frame if they leave STATES.
        return STATES.values().stream().anyMatch(s -> !s.sent.equals(AmbiencePayload.NONE));
    }

    /**
     * Drop the spot each player's choice was measured from, so each player's
     * next read recomputes instead of returning the cached choice.
     */
    public static void forgetSeen() {
        // A null spot never equals the player's position, so the cache check in read fails once
        // for every player.
        STATES.values().forEach(state -> state.at = null);
    }

    static void pass(MinecraftServer server) {
        // Tick counter used both for slot selection and as the clock for every TTL below.
        int tick = server.getTickCount();
        if (!SkyblockState.isSkyblock(server)) {
            // Leaving skyblock must CLEAR the ambience on clients, not merely stop computing it.
            if (!STATES.isEmpty()) {
                // Only players with state that were sent something other than NONE get the
                // clearing packet, and only if their client accepts the payload type.
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    State state = STATES.get(player.getUUID());
                    if (state != null && !state.sent.equals(AmbiencePayload.NONE) && ServerPlayNetworking.canSend(player, AmbiencePayload.TYPE)) {
                        ServerPlayNetworking.send(player, AmbiencePayload.NONE);
                    }
                }
                // Clearing state here means re-entering skyblock starts every player from NONE
                // again.
                STATES.clear();
            }
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Each player is read once per PERIOD ticks, in slot floorMod(id, PERIOD). With PERIOD 20,
        // player id 45 is read on ticks where tick % 20 == 5.
        int slot = tick % PERIOD;
        // Nobody in this slot \u2014 touch nothing.
        boolean due = false;
        for (ServerPlayer player : players) {
            // floorMod keeps the slot in [0, PERIOD) even for a negative entity id, where % would
            // give a negative slot that never matches.
            due |= Math.floorMod(player.getId(), PERIOD) == slot;
        }
        if (!due) return;

        // The sweep runs inside the "ambience" feature guard.
        Features.guard("ambience", () -> sweep(server, players, slot, tick));
    }

    /** Re-read every player immediately, whatever the slot. */
    public static void sweep(MinecraftServer server) {
        // A slot of -1 reads every player at once; outside skyblock nothing is read.
        if (SkyblockState.isSkyblock(server)) sweep(server, server.getPlayerList().getPlayers(), -1, server.getTickCount());
    }

    /**
     * A negative slot disables slot filtering.
     */
    private static void sweep(MinecraftServer server, List<ServerPlayer> players, int slot, int tick) {
        try (Perf.Timer ignored = Perf.time(PERF)) {
            for (ServerPlayer player : players) {
                if (slot >= 0 && Math.floorMod(player.getId(), PERIOD) != slot) continue;
                State state = STATES.computeIfAbsent(player.getUUID(), id -> new State());
                AmbiencePayload now = read(server, player, state, tick);
                // Identity compare is enough: read returns state.chosen, which is only replaced
                // when the payload is unequal, so an unchanged answer is the same instance and
                // sends no packet.
                if (now != state.sent) {
                    state.sent = now;
                    // The choice is recorded as sent even if the client cannot receive the
                    // payload, so it is not retried every slot.
                    if (ServerPlayNetworking.canSend(player, AmbiencePayload.TYPE)) {
                        ServerPlayNetworking.send(player, now);
                    }
                }
            }
        }
    }

    /** Read and remember, without pushing. */
    public static AmbiencePayload choiceFor(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Updates the cached choice and stamps, so a later sweep may find nothing changed and send
        // nothing even though this choice was never pushed.
        return read(server, player, STATES.computeIfAbsent(player.getUUID(), id -> new State()), server.getTickCount());
    }

    private static AmbiencePayload read(MinecraftServer server, ServerPlayer player, State state, int tick) {
        // Refresh when there is no report, it is WORLD_TTL ticks old, or the tick counter went
        // below the stamp.
        if (world == null || tick - worldAt >= WORLD_TTL || tick < worldAt) {
            World now = read(server);
            // A hall opening or a post moving changes the answer for a player who has not moved;
            // bumping the version makes the cached choice stale.
            if (!now.equals(world)) {
                world = now;
                worldVersion++;
            }
            worldAt = tick;
        }

        // Every value gathered below is part of the cache key compared further down; adding an
        // input to the facts without adding it here and to State would leave the cached choice
        // stale.
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        boolean night = level.isDarkOutside();
        boolean wake = Wake.nearVigil(player, WAKE_REACH);
        boolean fight = EaterFight.hears(player);
        Line line = line(player);
        // Called for its throttled refresh of eaterCode and homeY, and used as a cache key.
        int eater = eater(server);

        // The forge scan is throttled: redone after HUM_TTL ticks, or once the player is two blocks from where it last ran.
        BlockPos forgeNow = state.forge;
        // tick < humAt forces a rescan if the counter went back. closerThan(at, 2) is strict, so
        // moving 2 or more blocks away rescans.
        if (tick < state.humAt || tick - state.humAt >= HUM_TTL || !state.humFrom.closerThan(at, 2)) {
            forgeNow = forge(player);
            state.humAt = tick;
            state.humFrom = at;
        }

        // Nothing the answer depends on changed: there is nothing to recompute OR undo.
        if (at.equals(state.at) && level.dimension() == state.dimension && night == state.night
                && wake == state.wake && fight == state.fight && eater == state.eater && state.worldVersion == worldVersion && Objects.equals(forgeNow, state.forge)
                && line.equals(state.line)) return state.chosen;
        // The forge is stored only after the cache check, so a changed forge counts as a change
        // above.
        state.forge = forgeNow;
        // A hot forge wins over a waymark, so waymarks are only looked up when there is no forge.
        BlockPos mark = state.forge == null ? waymark(player) : null;

        String humId;
        BlockPos humPos;
        if (state.forge != null) {
            humId = "ambience.skyforge";
            humPos = state.forge;
        } else if (mark != null) {
            humId = "ambience.waymark";
            humPos = mark;
        } else {
            // An empty hum id means no hum source; the position then falls back to ZERO.
            humId = "";
            humPos = BlockPos.ZERO;
        }

        AmbienceRules.Choice choice = AmbienceRules.choose(facts(server, player, humId, night, line, wake));
        AmbiencePayload payload =
                new AmbiencePayload(choice.place(), choice.layer(), choice.hum(), choice.hum().isEmpty() ? BlockPos.ZERO : humPos, choice.groanless());
        state.at = at;
        state.dimension = level.dimension();
        state.night = night;
        state.wake = wake;
        state.fight = fight;
        state.eater = eater;
        state.line = line;
        state.worldVersion = worldVersion;
        // Keeping the old instance when equal is what lets sweep's identity compare skip the
        // packet.
        if (!payload.equals(state.chosen)) state.chosen = payload;
        return state.chosen;
    }

    /**
     * The fishing line a player is playing, as the ambience reads it: how deep the bobber is
     * sunk below where they stand, and whether a legend is dueling it.
     */
    private record Line(int band, boolean duel) {
        /**
         * The same value as LINES[0], used when there is no line in the void.
         */
        static final Line NONE = new Line(0, false);
    }

    /** {@code band + (duel ? 4 : 0)}, pre-built so a stable line reads the SAME instance. */
    private static final Line[] LINES = {
            new Line(0, false), new Line(1, false), new Line(2, false), new Line(3, false),
            new Line(0, true), new Line(1, true), new Line(2, true), new Line(3, true)
    };

    /**
     * Only a VoidBobber hook that reports being in the void counts; any other hook reads as
     * Line.NONE.
     */
    private static Line line(ServerPlayer player) {
        FishingHook hook = player.fishing;
        if (!(hook instanceof VoidBobber bobber) || !bobber.ultimateskyblock$inVoid()) return Line.NONE;
        // Depth of the bobber below the player, in the configured depth bands.
        int band = (int) Math.floor(player.getY() - hook.getY());
        int index = no.garnera.ultimateskyblock.fishing.DepthBand.of(band, SkyblockConfig.get().depthBandSizes).index();
        // The band index is clamped to 0..3 so it always lands in the table; for example, index 5
        // while dueling gives LINES[7].
        return LINES[Math.max(0, Math.min(3, index)) + (Legends.dueling(hook) ? 4 : 0)];
    }

    /** The Eater read, throttled \u2014 it changes on stage beats, and asking every player every sweep is wasted work. */
    private static int eaterAt = TICK_REWOUND;
    /**
     * Packed as eater state plus EATER_NIGHT; facts unpacks it with & 3 and & EATER_NIGHT.
     */
    private static int eaterCode;
    // Y of the island home, or MIN_VALUE when the Eater is off or there is no island.
    private static int homeY = Integer.MIN_VALUE;

    /** Eater state in the low bits; a Horrors night is the high bit. */
    private static final int EATER_OFF = 0;
    /**
     * Values 1 and 2 fit in the low two bits, which are masked with & 3, so they never collide
     * with the night bit 4.
     */
    private static final int EATER_ALIVE = 1;
    private static final int EATER_GONE = 2;
    /**
     * For example, GONE on a Horrors night packs to 2 + 4 = 6.
     */
    private static final int EATER_NIGHT = 4;

    /**
     * This is shared by all players and throttled to once per WORLD_TTL ticks, or redone whenever
     * the counter went back.
     */
    private static int eater(MinecraftServer server) {
        int tick = server.getTickCount();
        if (tick - eaterAt >= WORLD_TTL || tick < eaterAt) {
            eaterAt = tick;
            // When the Eater is inactive the code is plain EATER_OFF, and the night bit is not
            // read.
            eaterCode = !Eater.active(server) ? EATER_OFF
                    : (Eater.stage(server) == Eater.Stage.GONE ? EATER_GONE : EATER_ALIVE) + (Horrors.night(server) ? EATER_NIGHT : 0);
            // Home Y is only taken while the Eater is active; otherwise it is MIN_VALUE, which
            // makes bodyBand return 0.
            BlockPos home = eaterCode == EATER_OFF ? null : SkyblockState.get(server).island();
            homeY = home == null ? Integer.MIN_VALUE : home.getY();
        }
        return eaterCode;
    }

    /**
     * Builds a fresh report; it must be value-comparable, since read bumps worldVersion only on an
     * unequal report.
     */
    private static World read(MinecraftServer server) {
        HallStateData hall = HallState.peek(server).data();
        List<GlobalPos> marks = WaymarkState.get(server).marks().stream().map(WaymarkState.Mark::pos).toList();
        // Boxes of the restored rooms; only a placed hall has any.
        List<AABB> mended = List.of();
        if (hall.placed() && !hall.restored().isEmpty()) {
            List<AABB> boxes = new java.util.ArrayList<>();
            // Rooms are walked in catalog order, so the same restored set always gives an equal
            // list.
            for (String room : HallCatalog.ROOM_IDS) {
                if (hall.restored().contains(room)) boxes.add(HallLayout.roomBox(hall, room));
            }
            // An immutable copy, so a later equals against the previous report compares contents.
            mended = List.copyOf(boxes);
        }
        return new World(
                hall.placed() ? HallLayout.box(hall) : null,
                mended,
                TraderState.get(server).post(),
                Remains.sites(server),
                RedMoon.active(server),
                // Turn day: the turn has begun and is still at its first stage.
                Turn.begun(server) && TurnState.get(server).stage() == 0,
                marks);
    }

    /** Assemble one player's facts for the rules. */
    static AmbienceRules.Facts facts(MinecraftServer server, ServerPlayer player, String hum, boolean night, Line line, boolean wake) {
        // Never null \u2014 the hall being closed is a state like any other.
        World w = world != null ? world : read(server);
        // Facts is built fresh every time it is asked for; only read caches the choice it leads
        // to.
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        boolean overworld = level.dimension().equals(Level.OVERWORLD);
        // Outdoors means nothing motion-blocking stands at or above the player's feet in that
        // column.
        boolean outdoors = level.getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ()) <= at.getY();
        // The hall and its rooms are overworld-only; the check uses the exact player position, not
        // the block position.
        boolean inHall = overworld && w.hall() != null && w.hall().contains(player.position());
        // Only restored rooms count as mended.
        boolean hallMended = inHall && w.mended().stream().anyMatch(box -> box.contains(player.position()));
        GlobalPos post = w.post();
        // A trader post in another dimension never counts as near.
        boolean nearPost = post != null && post.dimension().equals(level.dimension()) && post.pos().closerThan(at, POST_REACH);
        // A ruin counts only in the player's own level and only while its centre has not been
        // relit.
        boolean ruin = w.remains().stream()
                .anyMatch(s -> s.level() == level && s.box().inflatedBy(RUIN_REACH).isInside(at)
                        && !Sites.isRelit(level, s.box().getCenter()));

        int eater = eater(server);
        // Body depth is measured only in the overworld while the Eater is active.
        int body = eater != EATER_OFF && overworld ? bodyBand(player) : 0;

        return new AmbienceRules.Facts(
                overworld, outdoors, night, wake, inHall, hallMended, nearPost, ruin,
                overworld && w.redMoon(),
                w.turnDay(),
                overworld && voidBelow(level, at),
                overworld && FarIslets.isletAt(level, at).isPresent(),
                line.band(), line.duel(), hum, (eater & 3) == EATER_ALIVE, (eater & 3) == EATER_GONE, (eater & EATER_NIGHT) != 0, EaterFight.hears(player), body);
    }

    /**
     * Returns 0 when there is no home.
     */
    private static int bodyBand(ServerPlayer player) {
        if (homeY == Integer.MIN_VALUE) return 0;
        no.garnera.ultimateskyblock.SkyblockConfig cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        // Depth of the player below the Eater's home base.
        int depth = (int) Math.floor(homeY - cfg.eaterHomeBaseDepth - player.getY());
        return no.garnera.ultimateskyblock.fishing.DepthBand.of(depth, cfg.depthBandSizes).index();
    }

    /**
     * Two or more of the sampled columns around the player are open air for
     * {@link #VOID_DEPTH} blocks below their feet.
     */
    public static boolean voidBelow(ServerLevel level, BlockPos at) {
        // Scans up to five columns: the player's own and four offset by 3 on X or Z. The scan
        // stops at the second open one.
        int open = 0;
        for (int[] column : COLUMNS) {
            if (airBelow(level, at.getX() + column[0], at.getY() - 1, at.getZ() + column[1], VOID_DEPTH)) {
                if (++open >= 2) return true;
            }
        }
        return false;
    }

    /**
     * Checks from top down to depth blocks, clipped at the level floor. For top 63 and depth 40
     * that is Y 63 down to 24.
     */
    private static boolean airBelow(ServerLevel level, int x, int top, int z, int depth) {
        // A column reaching an UNLOADED chunk is not open \u2014 unknown is not an edge.
        LevelChunk chunk = level.getChunkSource()
                .getChunkNow(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // getChunkNow returns null rather than loading the chunk.
        if (chunk == null) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Bottom clamps to the world minimum, so a column near the floor checks fewer blocks and
        // can still pass.
        int bottom = Math.max(top - depth + 1, level.getMinY());
        for (int y = top; y >= bottom; ) {
            // Section indices outside the chunk's array are treated as missing.
            int sectionIndex = level.getSectionIndex(y);
            LevelChunkSection section = sectionIndex >= 0 && sectionIndex < chunk.getSections().length
                    ? chunk.getSection(sectionIndex) : null;
            // Missing or all-air sections are skipped whole.
            if (section == null || section.hasOnlyAir()) {
                // Jumps to the last block of the section below. For y = 37, section 2 starts at
                // 32, so the scan continues at 31.
                y = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(y)) - 1;
                continue;
            }
            // Any non-air block in the span makes the column closed.
            if (!chunk.getBlockState(pos.set(x, y, z)).isAir()) return false;
            y--;
        }
        return true;
    }

    /**
     * Offsets (dx, dz) of the sampled columns.
     */
    private static final int[][] COLUMNS = {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}};
    /**
     * Used with the COLUMNS samples; two open columns this deep make the player count as over the
     * void.
     */
    static final int VOID_DEPTH = 40;

    /**
     * Per-axis reach, so the scan is a cube 9 blocks on a side around the player, not a sphere.
     */
    private static final int FORGE_REACH = 4;
    private static final int WAYMARK_REACH = 8;

    /**
     * Find the nearest hot skyforge within {@link #FORGE_REACH} of the player,
     * scanning only loaded, non-empty sections that may hold one.
     */
    private static BlockPos forge(ServerPlayer player) {
        // The section bounds cover the reach cube; a reach of 4 touches at most 2 sections per
        // axis.
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        BlockPos best = null;
        // Sections first: only a section that might hold a skyforge has its blocks scanned.
        for (int sx = SectionPos.blockToSectionCoord(at.getX() - FORGE_REACH); sx <= SectionPos.blockToSectionCoord(at.getX() + FORGE_REACH); sx++)
        for (int sz = SectionPos.blockToSectionCoord(at.getZ() - FORGE_REACH); sz <= SectionPos.blockToSectionCoord(at.getZ() + FORGE_REACH); sz++) {
            // Unloaded is no forge; getChunkNow never loads one.
            LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
            // A null chunk is not loaded, so it has no forge.
            if (chunk == null) continue;
            for (int sy = SectionPos.blockToSectionCoord(at.getY() - FORGE_REACH); sy <= SectionPos.blockToSectionCoord(at.getY() + FORGE_REACH); sy++) {
                int index = level.getSectionIndexFromSectionY(sy);
                // Sections past the world's top or bottom are skipped.
                if (index < 0 || index >= chunk.getSections().length) continue;
                LevelChunkSection section = chunk.getSection(index);
                // maybeHas checks the section palette, so a section that cannot hold a skyforge is
                // skipped without reading its blocks.
                if (section.hasOnlyAir() || !section.maybeHas(state -> state.is(no.garnera.ultimateskyblock.content.ModBlocks.SKYFORGE))) continue;
                // The best so far is carried through, so the closest forge across all sections
                // wins.
                best = nearestForge(level, at, sx, sy, sz, best);
            }
        }
        return best;
    }

    /** Scan only the part of this section within the player's reach. */
    private static BlockPos nearestForge(ServerLevel level, BlockPos at, int sx, int sy, int sz, BlockPos best) {
        // Clamp the reach cube to this section's 16-block span on each axis.
        int x0 = Math.max(at.getX() - FORGE_REACH, SectionPos.sectionToBlockCoord(sx)), x1 = Math.min(at.getX() + FORGE_REACH, SectionPos.sectionToBlockCoord(sx) + 15);
        int y0 = Math.max(at.getY() - FORGE_REACH, SectionPos.sectionToBlockCoord(sy)), y1 = Math.min(at.getY() + FORGE_REACH, SectionPos.sectionToBlockCoord(sy) + 15);
        int z0 = Math.max(at.getZ() - FORGE_REACH, SectionPos.sectionToBlockCoord(sz)), z1 = Math.min(at.getZ() + FORGE_REACH, SectionPos.sectionToBlockCoord(sz) + 15);
        for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
            BlockState state = level.getBlockState(p);
            // A forge whose HOT property is false is ignored.
            if (state.is(no.garnera.ultimateskyblock.content.ModBlocks.SKYFORGE)
                    && state.getValue(no.garnera.ultimateskyblock.forge.SkyforgeBlock.HOT)
                    && (best == null || p.distSqr(at) < best.distSqr(at))) best = p.immutable();
        }
        return best;
    }

    /** The nearest waymark within {@link #WAYMARK_REACH} in the player's dimension, or null. */
    private static BlockPos waymark(ServerPlayer player) {
        // Reads the cached world report; before the first report there are no marks.
        BlockPos at = player.blockPosition();
        BlockPos best = null;
        for (GlobalPos mark : world == null ? List.<GlobalPos>of() : world.marks()) {
            if (!mark.dimension().equals(player.level().dimension())) continue;
            // Strict distance, so a mark exactly WAYMARK_REACH away is out of reach.
            if (!mark.pos().closerThan(at, WAYMARK_REACH)) continue;
            if (best == null || mark.pos().distSqr(at) < best.distSqr(at)) best = mark.pos();
        }
        return best;
    }

    // The world reports change on events, not per tick \u2014 5s bounds staleness from any miss.
    static final int WORLD_TTL = 100;
    // The forge scan is redone after this many ticks, or once the player moves away from where it ran.
    static final int HUM_TTL = 100;

    /** The world reports last read. */
    private static World world;
    /** Tick the world reports were last read at. */
    private static int worldAt = TICK_REWOUND;
    // Bumps when `world` changes, so a read can tell a stale answer from a fresh one without comparing the whole record.
    private static int worldVersion;

    /**
     * The inputs of the last computed choice plus the cached forge scan; the choice is reused
     * while all of them match.
     */
    private static final class State {
        private BlockPos at;
        private ResourceKey<Level> dimension;
        private boolean night;
        private boolean wake;
        private boolean fight;
        // The fishing line last asked about.
        private int eater = -1; private Line line = Line.NONE;
        // The world version this choice was made against.
        private int worldVersion = -1;
        // When and where the forge scan last ran; the forge found is held until HUM_TTL passes
        // or the player moves away from `humFrom`.
        private int humAt = TICK_REWOUND;
        /**
         * The forge is null when none was found; humFrom starts at ZERO, but humAt alone already
         * forces the first scan.
         */
        private BlockPos humFrom = BlockPos.ZERO, forge;
        /**
         * sent is what the client last received; chosen is the last computed answer, which can run
         * ahead of sent through choiceFor.
         */
        private no.garnera.ultimateskyblock.network.AmbiencePayload sent = no.garnera.ultimateskyblock.network.AmbiencePayload.NONE, chosen = no.garnera.ultimateskyblock.network.AmbiencePayload.NONE;
    }

}
