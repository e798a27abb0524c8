/*
 * Runs a one-time event tied to the eater's ANSWERED stage. At dusk, due() decides whether to
 * claim the shared threat slot. A tick handler then calls pass() every 20 ticks, which runs
 * islet(), letter() and unanswered() in that order. The islet moves through three phases: start()
 * queues the build and records PLACED, each layer is telegraphed and then removed through the work
 * queue, and finish() records EATEN and releases the slot. Progress is stored in EaterState, and
 * the night-board entries are keyed by the constants below. The in-memory flags and sets are reset
 * when the server stops, so after a restart the record is cleared by sweep() instead of being
 * eaten layer by layer.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.callback.IsletProximity;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.lore.AirOnlyProcessor;
import no.garnera.ultimateskyblock.lore.LoreData;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.lore.Remains;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The eaten islet: a small camp placed near the crew's home at dusk, then removed layer by layer.
 *
 * <p>Runs under the threat slot "eaten_islet". A site is searched along the bearings the crew is looking
 * along, away from other islets, remains and far sites. Each layer is telegraphed with particles and a call
 * before it comes away through the work queue. Afterwards a letter is posted, and players are hinted if it
 * goes unanswered.
 */
public final class EatenIslet {
    /**
     * Name of the threat slot that this code claims at dusk, holds while eating, and releases when
     * it finishes or fails.
     */
    public static final String ID = "eaten_islet";

    /** Letter posted to the chronicle after the islet is eaten. */
    public static final String LETTER = "tamsin_wrong";

    /** Footprint width and height of the camp. */
    static final int WIDTH = 7;
    /**
     * HEIGHT is also the number of layers: indices run from 0 at the bottom to HEIGHT - 1, and
     * finish() stores HEIGHT as the layer to mark that none remain.
     */
    static final int HEIGHT = 7;
    /** Clear air required around it. */
    static final int MARGIN = 2;
    /** Ticks each layer is telegraphed before it comes away. */
    static final int TELEGRAPH_TICKS = 40;
    /** Minimum distance from other islets, remains and far sites. */
    static final int APART = 64;
    /** Range within which crew members hear the call. */
    static final int REACH = 256;
    /** How far under the slab the summoning is heard. */
    static final int CALL_UNDER = 12;
    static final int RISE = 6;
    /** Ticks between passes. */
    private static final int EVERY = 20;
    /** Send to clients without neighbour updates. */
    private static final int PLACE_FLAGS = 18;
    /** The states the attempt passes through. */
    private static final String PLACED = "PLACED";
    /**
     * start() sets PLACED, the first telegraph() and every remove() set EATING, and finish() sets
     * EATEN. Once EATEN, islet() and finish() ignore the record.
     */
    private static final String EATING = "EATING";
    private static final String EATEN = "EATEN";

    /** Night board keys. */
    static final String ANSWERED_AT = "eaten_answered";
    /**
     * START holds game time, which is compared with getGameTime() in eat(). ANSWERED_AT, DONE and
     * LETTER_AT hold overworld clock time, which is used for counting dawns and days.
     */
    static final String START = "eaten_t0";
    static final String LAYER_TICKS = "eaten_lt";
    static final String DONE = "eaten_done";
    static final String LETTER_AT = "letter_at";
    /**
     * Prefix joined with a player's UUID, so each player's hint is stored as its own entry.
     */
    static final String UNANSWERED = "unanswered:";

    /**
     * Becomes true once this server run has placed the islet or queued the sweep. While it is
     * false, an unfinished record is swept instead of eaten.
     */
    private static boolean resumed;
    /**
     * Layer indices that have a removal job waiting. This stops later passes from queuing the same
     * layer again.
     */
    private static final Set<Integer> QUEUED = new HashSet<>();
    /**
     * Layers whose call has already been sent. Particles repeat on every pass in the window, but
     * the call is heard once per layer.
     */
    private static final Set<Integer> TELEGRAPHED = new HashSet<>();

    private EatenIslet() {
    }

    public static void register() {
        Threat.atDusk(ID, EatenIslet::due);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The handler runs on every server tick but only does work when the tick count is a
            // multiple of EVERY.
            if (server.getTickCount() % EVERY == 0) {
                Features.guard("eater", () -> pass(server));
            }
        });
        // Resets the in-memory state so that a new server start in the same process sees resumed
        // as false.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    static void clear() {
        resumed = false;
        QUEUED.clear();
        TELEGRAPHED.clear();
    }

    // -------------------------------------------------------------------
    // The night's question
    // -------------------------------------------------------------------

    static boolean due(MinecraftServer server) {
        // Answers yes only when the eater is active, the record is not newer, no islet exists yet,
        // the stage is ANSWERED, and at least one crew member is present. Any runtime failure is
        // logged and counts as no.
        try {
            if (!Eater.active(server)) {
                return false;
            }
            EaterData data = EaterState.peek(server).data();
            if (data.newer() || data.eaten().isPresent()) {
                return false;
            }
            if (Eater.stage(server) != Eater.Stage.ANSWERED) {
                return false;
            }
            if (crew(server).isEmpty()) {
                Telemetry.note(server, "eater_eaten", "waited:crew", null);
                return false;
            }
            Optional<String> holder = Threat.holder(server);
            // Another slot holder is only noted in telemetry. The answer is still yes.
            if (holder.isPresent() && !holder.get().equals(ID)) {
                Telemetry.note(server, "eater_eaten", "waited:hold", null);
            }
            return true;
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.error("The eaten islet's dusk question failed", e);
            return false;
        }
    }

    private static void pass(MinecraftServer server) {
        if (!Eater.active(server)) {
            return;
        }
        EaterData data = EaterState.peek(server).data();
        if (data.newer()) {
            return;
        }
        Eater.Stage stage = Eater.stage(server);
        if (stage == Eater.Stage.UNHEARD || stage == Eater.Stage.HEARD) {
            return; // Nothing to do before the answer.
        }

        // Each step may write EaterState through update(), so the data is read again before the
        // next step to keep it current.
        try (Perf.Timer ignored = Perf.time("eater.signs")) {
            long clock = server.overworld().getOverworldClockTime();
            // Stamped on the first pass after the answer. letter() does nothing until this entry
            // exists.
            if (!data.nights().containsKey(ANSWERED_AT)) {
                put(server, ANSWERED_AT, clock);
                data = EaterState.peek(server).data();
            }
            islet(server, data, stage);
            data = EaterState.peek(server).data();
            letter(server, data, clock);
            data = EaterState.peek(server).data();
            unanswered(server, data, stage, clock);
        }
    }

    // -------------------------------------------------------------------
    // Placement
    // -------------------------------------------------------------------

    private static void islet(MinecraftServer server, EaterData data, Eater.Stage stage) {
        // True only when this code currently holds the dusk slot.
        boolean holding = Threat.holder(server).filter(ID::equals).isPresent();
        if (data.eaten().isEmpty()) {
            if (!holding) {
                return;
            }
            // Holding the dusk slot with nothing placed yet: place it, or give the slot back if
            // the stage has moved on.
            if (stage == Eater.Stage.ANSWERED) {
                place(server);
            } else {
                Threat.release(server, ID);
            }
            return;
        }

        EaterData.Eaten eaten = data.eaten().get();
        if (EATEN.equals(eaten.phase())) {
            return;
        }
        // A record that is not yet EATEN but was made before a restart has lost QUEUED and
        // TELEGRAPHED, so it is cleared in one go.
        if (!resumed) {
            sweep(server, eaten);
            return;
        }
        eat(server, data, eaten);
    }

    private static void place(MinecraftServer server) {
        ServerLevel level = server.overworld();
        List<ServerPlayer> crew = crew(server);
        if (crew.isEmpty()) {
            failed(server, "crew");
            return;
        }
        BlockPos home = home(server, level);
        SkyblockConfig config = SkyblockConfig.get();

        // Sorting the pair lets the config give its bounds in either order. nextInt(high - low +
        // 1) makes both ends inclusive, so {40, 24} gives a distance from 24 to 40.
        int low = Math.min(config.eatenIsletDistance[0], config.eatenIsletDistance[1]);
        int high = Math.max(config.eatenIsletDistance[0], config.eatenIsletDistance[1]);

        // Up to 16 sites are tried, each at a new random distance. For facing 0 the order is 0, 1,
        // 15, 2, 14, …, 7, 9, and finally 8, the opposite bearing.
        for (int bearing : EatenRules.bearings(facing(crew, home, config.eaterHomeRadius))) {
            int distance = low + level.getRandom().nextInt(high - low + 1);
            // Bearings run clockwise from north, where north is negative z. Bearing 4 at distance
            // 32 gives the offset (32, 0), which is due east.
            int[] offset = EatenRules.offset(bearing, distance);
            // A random height above home, less than HEIGHT.
            BlockPos centre = new BlockPos(home.getX() + offset[0], home.getY() + level.getRandom().nextInt(HEIGHT), home.getZ() + offset[1]);
            if (clear(server, level, centre)) {
                start(server, level, centre);
                return;
            }
        }
        failed(server, "site");
    }

    /**
     * The most common bearing the crew is looking along. Players near the home are preferred; if none are
     * near, everyone counts.
     */
    private static int facing(List<ServerPlayer> crew, BlockPos home, int radius) {
        List<Integer> near = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        for (ServerPlayer player : crew) {
            // Yaw 0 gives bearing 8 (south), yaw -90 gives bearing 4 (east), and yaw 90 gives
            // bearing 12 (west).
            int look = EatenRules.bearingOfYaw(player.getYRot());
            all.add(look);
            // Horizontal distance only, so height differences do not matter.
            if (Math.hypot(player.getX() - home.getX(), player.getZ() - home.getZ()) <= radius) {
                near.add(look);
            }
        }
        // Ties go to the lowest bearing index. An empty list cannot occur here because place()
        // only calls this with a non-empty crew.
        return EatenRules.facing(near.isEmpty() ? all : near);
    }

    /** Whether the camp can be placed around the given centre. */
    static boolean clear(MinecraftServer server, ServerLevel level, BlockPos centre) {
        // half is 3 + 2 = 5, so the checked box is 11 blocks wide. It runs from 2 below the centre
        // to 8 above it, which makes it 11 blocks tall.
        int half = WIDTH / 2 + MARGIN;
        int minY = centre.getY() - MARGIN;
        int maxY = centre.getY() + HEIGHT - 1 + MARGIN;

        if (minY < level.getMinY() || maxY > level.getMaxY()) {
            return false;
        }
        // Only loaded chunks; never force generation.
        for (int cx = (centre.getX() - half) >> 4; cx <= (centre.getX() + half) >> 4; cx++) {
            for (int cz = (centre.getZ() - half) >> 4; cz <= (centre.getZ() + half) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        // The whole box, margin included, must be air.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Up to 1331 block reads, so this check runs only after the cheaper bounds and chunk
        // checks.
        for (int x = centre.getX() - half; x <= centre.getX() + half; x++) {
            for (int z = centre.getZ() - half; z <= centre.getZ() + half; z++) {
                for (int y = minY; y <= maxY; y++) {
                    if (!level.getBlockState(cursor.set(x, y, z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        // Distance is measured to the nearest islet's footprint, not its centre. An islet whose
        // box edge is within 64 blocks rejects the site even if its middle is far away.
        if (IsletProximity.nearest(level, centre, null).filter(islet -> apart(islet.box(), centre) < APART).isPresent()) {
            return false;
        }
        for (Remains.Site remains : Remains.sites(server)) {
            // Remains in other levels are ignored.
            if (remains.level() == level && apart(remains.box(), centre) < APART) {
                return false;
            }
        }
        // Keep away from far sites too.
        for (LoreData.FarSite far : LoreState.peek(server).data().farSites()) {
            // Far sites are points, so the plain horizontal distance is used.
            if (Math.hypot(far.x() - centre.getX(), far.z() - centre.getZ()) < APART) {
                return false;
            }
        }
        return true;
    }

    /** Horizontal distance from a footprint to a point. Zero when the point is inside it. */
    static double apart(BoundingBox box, BlockPos at) {
        // Each axis gap is clamped at zero. A box spanning x 0..10 and z 0..10 against the point
        // (13, 14) gives gaps of 3 and 4, so the distance is 5.
        return EatenRules.apart(box.minX(), box.minZ(), box.maxX(), box.maxZ(), at.getX(), at.getZ());
    }

    private static void start(MinecraftServer server, ServerLevel level, BlockPos centre) {
        StructureTemplate template = server.getStructureTemplateManager()
                .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "eater/eaten_camp"))
                .orElse(null);
        if (template == null) {
            UltimateSkyblock.LOGGER.error("The eaten camp template is missing");
            failed(server, "template");
            return;
        }
        // The template origin is the north-west corner of the footprint.
        BlockPos origin = centre.offset(-(WIDTH / 2), 0, -(WIDTH / 2));
        // The build is queued rather than run now. If the queue refuses it, nothing is recorded
        // and the slot is released.
        if (!WorkQueue.submit(EatenIslet.class, 512, () -> build(level, template, origin))) {
            failed(server, "queue");
            return;
        }
        SkyblockConfig config = SkyblockConfig.get();
        int low = Math.min(config.eatenIsletTicks[0], config.eatenIsletTicks[1]);
        int high = Math.max(config.eatenIsletTicks[0], config.eatenIsletTicks[1]);
        // The configured range is a total time shared across the 7 layers, with at least 1 tick
        // each. A total of 1400 gives 200 ticks per layer.
        long layerTicks = EatenRules.layerTicks(low + level.getRandom().nextInt(high - low + 1), HEIGHT);

        long now = level.getGameTime();
        // Set before recording, so the next pass eats the islet instead of sweeping it.
        resumed = true;
        EaterState.get(server).update(b -> {
            // The nights map is copied before the change and then handed back to the builder, so
            // the stored map is never edited in place.
            Map<String, Long> nights = new LinkedHashMap<>(b.build().nights());
            nights.put(START, now);
            nights.put(LAYER_TICKS, layerTicks);
            b.nights(nights);
            b.eaten(new EaterData.Eaten(centre.getX(), centre.getY(), centre.getZ(), PLACED, 0));
        });
        Telemetry.note(server, "eater_eaten", "placed", null);
    }

    private static void build(ServerLevel level, StructureTemplate template, BlockPos origin) {
        // Only place into air, so existing blocks are kept.
        StructurePlaceSettings settings = new StructurePlaceSettings().setIgnoreEntities(true);
        settings.addProcessor(AirOnlyProcessor.INSTANCE);
        template.placeInWorld(level, origin, origin, settings, level.getRandom(), PLACE_FLAGS);
    }

    /**
     * Gives the slot back and notes the reason in telemetry as "waited:" followed by the reason.
     */
    private static void failed(MinecraftServer server, String reason) {
        Threat.release(server, ID);
        Telemetry.note(server, "eater_eaten", "waited:" + reason, null);
    }

    /**
     * The footprint for a stored centre. For a centre of (100, 70, -20) it spans x 97..103, y
     * 70..76 and z -23..-17.
     */
    private static BoundingBox box(EaterData.Eaten eaten) {
        int half = WIDTH / 2;
        return new BoundingBox(
                eaten.x() - half, eaten.y(), eaten.z() - half,
                eaten.x() + half, eaten.y() + HEIGHT - 1, eaten.z() + half);
    }

    // -------------------------------------------------------------------
    // The slabs
    // -------------------------------------------------------------------

    private static void eat(MinecraftServer server, EaterData data, EaterData.Eaten eaten) {
        // The stored layer is the next one to remove, counted from the bottom.
        int next = eaten.layer();
        if (next >= HEIGHT) {
            finish(server);
            return;
        }
        // Hold the dusk slot while layers are still coming away.
        Threat.hold(server, ID);

        ServerLevel level = server.overworld();
        // If the entries are missing, START falls back to now and the per-layer time to 1 tick, so
        // eating goes ahead instead of stalling.
        long start = data.nights().containsKey(START) ? data.nights().get(START) : level.getGameTime();
        long layerTicks = data.nights().containsKey(LAYER_TICKS) ? data.nights().get(LAYER_TICKS) : 1L;
        // With start 1000, 200 ticks per layer and next = 2, due is 1400. Passes from 1400 to 1439
        // telegraph, and passes from 1440 on queue the removal. Layer 0 is due at START itself.
        long due = start + next * layerTicks;
        long now = level.getGameTime();
        if (now < due) {
            return;
        }
        if (now < due + TELEGRAPH_TICKS) {
            telegraph(server, level, eaten, next);
            return;
        }
        // Queue each layer only once; give the guard back if the queue refuses the job.
        if (QUEUED.add(next) && !WorkQueue.submit(EatenIslet.class, 256, () -> remove(server, level, next))) {
            QUEUED.remove(next);
        }
    }

    private static void telegraph(MinecraftServer server, ServerLevel level, EaterData.Eaten eaten, int next) {
        // The first telegraph switches PLACED to EATING and leaves the layer unchanged.
        if (PLACED.equals(eaten.phase())) {
            EaterState.get(server).update(b -> b.eaten(new EaterData.Eaten(eaten.x(), eaten.y(), eaten.z(), EATING, eaten.layer())));
        }
        BlockPos layer = new BlockPos(eaten.x(), eaten.y() + next, eaten.z());
        // Samples the centre column of the layer. Air falls back to dirt, so the particles still
        // show something.
        BlockState sample = level.getBlockState(layer);
        if (sample.isAir()) {
            sample = Blocks.DIRT.defaultBlockState();
        }
        // A horizontal spread of 3.5 roughly covers the 7-wide slab.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, sample),
                layer.getX() + 0.5, layer.getY() + 0.5, layer.getZ() + 0.5, 30, 3.5, 0.4, 3.5, 0.05);

        if (TELEGRAPHED.add(next)) {
            // The call comes from 12 blocks under the layer being telegraphed.
            BlockPos source = layer.below(CALL_UNDER);
            Signals.Cue call = Signals.cue("eater.call.near");
            for (ServerPlayer player : crew(server)) {
                // Squared distances are compared (256² = 65536), so no square root is needed.
                if (player.distanceToSqr(source.getX() + 0.5, source.getY() + 0.5, source.getZ() + 0.5) > REACH * REACH) {
                    continue;
                }
                Signals.emitToAtVolume(player, Calls.anchor(player, source), call.tier(), call, 1.0f);
            }
        }
    }

    private static void remove(MinecraftServer server, ServerLevel level, int next) {
        try {
            // Skip if the record has moved on since this job was queued.
            Optional<EaterData.Eaten> now = EaterState.peek(server).data().eaten();
            // The job runs later, so it does nothing if the record has gone, has moved to another
            // layer, or is already EATEN.
            if (now.isEmpty() || now.get().layer() != next || EATEN.equals(now.get().phase())) {
                return;
            }
            EaterData.Eaten eaten = now.get();
            BoundingBox box = box(eaten);
            // Campfires survive earlier layers. Clearing the last layer wipes the whole box
            // without sparing them, so nothing is left standing.
            boolean last = next == HEIGHT - 1;

            if (last) {
                clearCells(level, box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), false);
            } else {
                clearCells(level, box.minX(), eaten.y() + next, box.minZ(), box.maxX(), eaten.y() + next, box.maxZ(), true);
            }
            Signals.emit(level, new BlockPos(eaten.x(), eaten.y() + next, eaten.z()), Signals.Tier.MAJOR, Signals.cue("islet.eaten"));

            // Advancing the layer makes the next pass work out the next due time from START.
            EaterState.get(server).update(b -> b.eaten(new EaterData.Eaten(eaten.x(), eaten.y(), eaten.z(), EATING, next + 1)));

            if (last) {
                finish(server);
            }
        } finally {
            // In finally, so the layer leaves QUEUED even when the job returns early or throws.
            QUEUED.remove(next);
        }
    }

    /** Sets the box to air, optionally sparing campfires. Container contents are dropped rather than deleted. */
    private static void clearCells(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, boolean keepFire) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    // Air is skipped. With keepFire set, campfires are skipped too.
                    if (state.isAir() || (keepFire && state.is(Blocks.CAMPFIRE))) {
                        continue;
                    }
                    // The container's items are dropped into the world and the container is
                    // emptied before the block is replaced.
                    if (level.getBlockEntity(cursor) instanceof Container container) {
                        Containers.dropContents(level, cursor, container);
                        container.clearContent();
                    }
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), PLACE_FLAGS);
                }
            }
        }
    }

    private static void finish(MinecraftServer server) {
        Optional<EaterData.Eaten> now = EaterState.peek(server).data().eaten();
        // Reached from remove(), from sweep() and from eat(). Any call after the first does
        // nothing.
        if (now.isEmpty() || EATEN.equals(now.get().phase())) {
            return;
        }
        EaterData.Eaten eaten = now.get();
        // DONE uses clock time, because letter() counts dawns from it.
        long clock = server.overworld().getOverworldClockTime();
        EaterState.get(server).update(b -> {
            Map<String, Long> nights = new LinkedHashMap<>(b.build().nights());
            nights.put(DONE, clock);
            b.nights(nights);
            b.eaten(new EaterData.Eaten(eaten.x(), eaten.y(), eaten.z(), EATEN, HEIGHT));
        });
        Threat.release(server, ID);
        Telemetry.note(server, "eater_eaten", "eaten", null);
        Telemetry.beat(server, "eater", 3, null);
    }

    // -------------------------------------------------------------------
    // After a restart
    // -------------------------------------------------------------------

    /**
     * The in-memory layer state is lost on restart: clear whatever is left of the islet in one job and
     * finish it.
     */
    private static void sweep(MinecraftServer server, EaterData.Eaten eaten) {
        ServerLevel level = server.overworld();
        BoundingBox box = box(eaten);
        // resumed is set only when the job is accepted, so a refused sweep is tried again on the
        // next pass.
        if (WorkQueue.submit(EatenIslet.class, 512, () -> {
            clearCells(level, box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), false);
            finish(server);
        })) {
            resumed = true;
        }
    }

    // -------------------------------------------------------------------
    // The letter
    // -------------------------------------------------------------------

    /**
     * Posts the letter once, a dawn after the islet is eaten, or regardless once enough dawns have passed
     * since the answer.
     */
    private static void letter(MinecraftServer server, EaterData data, long clock) {
        // The letter is posted only once, and only after the answer time has been stamped.
        if (data.letters().contains(LETTER) || !data.nights().containsKey(ANSWERED_AT)) {
            return;
        }
        // Only while the stage is still ANSWERED and no fights are recorded.
        if (Eater.stage(server) != Eater.Stage.ANSWERED || data.fights() > 0) {
            return;
        }
        Long done = data.nights().get(DONE);
        // dawnsSince counts the dawn boundaries crossed between two clock times, and never goes
        // below zero.
        boolean after = done != null && EatenRules.dawnsSince(done, clock) >= 1;
        // Without a finished islet, the letter still goes out once letterAnyway holds, which is 3
        // dawns after ANSWERED_AT.
        if (!after && !EatenRules.letterAnyway(EatenRules.dawnsSince(data.nights().get(ANSWERED_AT), clock))) {
            return;
        }
        // The letter's name and LETTER_AT are written in one update, so the guard above stops a
        // second post and unanswered() gets its start time.
        EaterState.get(server).update(b -> {
            EaterData now = b.build();
            Set<String> letters = new LinkedHashSet<>(now.letters());
            letters.add(LETTER);
            Map<String, Long> nights = new LinkedHashMap<>(now.nights());
            nights.put(LETTER_AT, clock);
            b.letters(letters);
            b.nights(nights);
        });
        Chronicle.post(server, LETTER);
    }

    /**
     * Once the letter has gone unanswered long enough, each online player gets a hint, once.
     */
    private static void unanswered(MinecraftServer server, EaterData data, Eater.Stage stage, long clock) {
        Long letterAt = data.nights().get(LETTER_AT);
        // Hints stop if the stage has moved on or a fight is recorded.
        if (letterAt == null || stage != Eater.Stage.ANSWERED || data.fights() > 0) {
            return;
        }
        // True once at least UNANSWERED_DAYS days, measured in EaterClock.DAY ticks, have passed
        // since the letter.
        if (!EatenRules.unanswered(letterAt, clock)) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The key is stored, so each player is hinted once even across restarts. Players who
            // are offline now are hinted on a later pass once they are online.
            String key = UNANSWERED + player.getUUID();
            if (data.nights().containsKey(key)) {
                continue;
            }
            // Recorded before the hint is sent, so a failed hint is not repeated.
            put(server, key, clock);
            Hints.onOwed(player, "eater_letter_unanswered");
        }
    }

    /**
     * Copies the nights map and sets one key in it.
     */
    private static void put(MinecraftServer server, String key, long value) {
        EaterState.get(server).update(b -> {
            Map<String, Long> nights = new LinkedHashMap<>(b.build().nights());
            nights.put(key, value);
            b.nights(nights);
        });
    }

    // -------------------------------------------------------------------
    // Shared
    // -------------------------------------------------------------------

    private static List<ServerPlayer> crew(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Crew members are living, non-spectator overworld players who are not ghosts. due(),
            // place() and telegraph() all use this list.
            if (!player.isAlive() || player.isSpectator() || !player.level().dimension().equals(Level.OVERWORLD)) {
                continue;
            }
            if (Ghosts.isGhost(player)) {
                continue;
            }
            out.add(player);
        }
        return out;
    }

    private static BlockPos home(MinecraftServer server, ServerLevel level) {
        BlockPos island = SkyblockState.get(server).island();
        // Uses the island from SkyblockState, or the world's respawn position when there is no
        // island.
        return island != null ? island : level.getRespawnData().pos();
    }
}
