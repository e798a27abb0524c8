package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.sound.MusicMoments;
import no.garnera.ultimateskyblock.ui.Overlay;

/** The Hall's capstone: a night by the lit Hearth, then the dawn homecoming and the shell mend. */
public final class Capstone {

    /**
     * Namespace for this class's claims in the Hall state; the night, line and shell entries all
     * live under it.
     */
    static final String KEY = "capstone";
    static final String CHECKED = "checked";
    static final String NIGHT = "night";
    /** Radius around the Hall's centre within which the crew counts as near. */
    public static final double MUSIC_RADIUS = 96;
    /** The number of quiet-time lines. */
    public static final int LINES = 3;
    private static final String LINE = "hall.ultimateskyblock.capstone.line.";
    private static final String LINE_CLAIM = "line";
    /** Delivered lines, newest last. */
    private static final java.util.List<String> GIVEN = new java.util.ArrayList<>();
    /**
     * Set while a dawn job is queued, so repeated hearth mends or ticks before it runs add no
     * second dawn.
     */
    private static boolean dawnQueued;

    static final String SHELL = "shell";
    private static final String DUE = "due";
    private static final String DONE = "done";
    /** The eight wall-banner buttresses: cell column + zone. */
    static final int[][] BUTTRESSES = {
            {0, 1}, {9, 1}, {0, 23}, {9, 23},
            {23, 1}, {32, 1}, {23, 23}, {32, 23}
    };
    private static final int BANNER_Y = 2;
    private static final Supplier<Block> WALL_BANNER =
            () -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("white_wall_banner"));

    /** A shell mend in progress: the template's cells, the ruin's states, and its progress. */
    private record ShellMend(HallStateData data, List<Map.Entry<BlockPos, BlockState>> cells,
                              Map<BlockPos, BlockState> ruin, int[] progress) {
        ShellMend(HallStateData data, List<Map.Entry<BlockPos, BlockState>> cells,
                   Map<BlockPos, BlockState> ruin) {
            // Slot 0 is the next cell index into cells; slot 1 turns nonzero once any cell was
            // found unloaded during the pass.
            this(data, cells, ruin, new int[2]); // [next cell, unloaded cell seen]
        }
    }

    private static ShellMend shellMend;
    /** Guards against queueing the shell build more than once. */
    private static boolean shellStarting;

    private Capstone() {}

    public static void register() {
        HallRepair.onMended((server, room) -> {
            if (room.equals("hearth")) queueDawn(server);
        });
        // Clearing on both start and stop keeps in-memory flags and the delivered-line list from
        // carrying over between servers in one process.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> reset());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    }

    /** Backgrounded work from a previous server must not survive into the next one. */
    static void reset() {
        shellMend = null;
        shellStarting = false;
        dawnQueued = false;
        GIVEN.clear();
    }

    private static void queueDawn(MinecraftServer server) {
        if (dawnQueued) return;
        dawnQueued = true;
        // The flag is cleared before dawn runs so a failure inside dawn does not block every later
        // requeue from tick.
        if (!WorkQueue.submit(Capstone.class, 300, () -> {
            dawnQueued = false;
            dawn(server);
            shellDue(server);
        })) {
            // Rejected: do the work inline rather than lose the dawn.
            dawnQueued = false;
            dawn(server);
            shellDue(server);
        }
    }

    private static boolean active(MinecraftServer server) {
        var data = HallState.peek(server).data();
        return data.placed() && !data.newer() && SkyblockConfig.get().hallEnabled;
    }

    /** Claims tonight's vigil and lights the Hearth. No-op once the capstone is done. */
    public static void night(MinecraftServer server) {
        // Returns early once the night is claimed, so the claim keeps its first day and the Hearth
        // is lit only once per vigil.
        if (!active(server) || HallState.peek(server).data().run().capstone() || tonight(server)) {
            return;
        }
        long day = day(server);
        HallState.get(server).update(d -> d.withClaimed(KEY, NIGHT, Long.toString(day)));
        lightHearth(server);
    }

    private static void lightHearth(MinecraftServer server) {
        ServerLevel level = server.overworld();
        BlockPos hearth = HallLayout.hearth(HallState.peek(server).data());
        // An unloaded Hearth is skipped here; tick calls this again every pass while tonight
        // holds, so it lights once loaded.
        if (!level.isLoaded(hearth)) return; // retried from tick
        BlockState state = level.getBlockState(hearth);
        // Only an unlit campfire is changed; any other block at the Hearth is left alone.
        if (state.is(Blocks.CAMPFIRE) && !state.getValue(BlockStateProperties.LIT)) {
            level.setBlock(hearth, state.setValue(BlockStateProperties.LIT, true), Block.UPDATE_ALL);
        }
    }

    /** Whether the Hearth is burning right now — the block itself tells the truth after restarts. */
    public static boolean hearthLit(MinecraftServer server) {
        BlockState state = server.overworld().getBlockState(
                HallLayout.hearth(HallState.peek(server).data()));
        return state.is(Blocks.CAMPFIRE) && state.getValue(BlockStateProperties.LIT);
    }

    /** This night's standing is claimed and the dawn has not yet broken. */
    public static boolean tonight(MinecraftServer server) {
        var data = HallState.peek(server).data();
        return data.claimedOf(KEY).containsKey(NIGHT) && !data.run().capstone();
    }

    /** The dawn after the vigil: plays the homecoming, marks the capstone done and starts the lines. */
    public static void dawn(MinecraftServer server) {
        if (!active(server) || HallState.peek(server).data().run().capstone()) return;
        var data = HallState.peek(server).data();
        ServerLevel level = server.overworld();
        BlockPos hearth = HallLayout.centre(data);

        long day = day(server);
        Telemetry.note(server, "hall_capstone", Long.toString(day), null);
        // Notes the Hearth as heard before the music, so the homecoming plays after the room cue.
        HallRepair.heard(server, level, data, "hearth", "hall.capstone");
        List<ServerPlayer> near = new java.util.ArrayList<>();
        near.addAll(crewNear(server));
        MusicMoments.homecoming(server, near);
        // Re-read after the music call, because homecoming can mark the capstone itself; writing
        // it again would be redundant.
        if (!HallState.peek(server).data().run().capstone()) { // the moment may have decided it
            HallState.get(server).update(d -> d.withRun(r -> r.withCapstone(true)));
        }
        // Line claim "0" makes lineDue return 0, so tick delivers line 1 right away and one more
        // on each later tick.
        HallState.get(server).update(d -> d.withClaimed(KEY, LINE_CLAIM, "0"));
        tick(server);
    }

    /** The living crew near the Hall's centre at this moment. */
    public static java.util.List<net.minecraft.server.level.ServerPlayer> crewNear(
            net.minecraft.server.MinecraftServer server) {
        var level = server.overworld();
        var hearth = HallLayout.centre(HallState.peek(server).data());
        var out = new java.util.ArrayList<net.minecraft.server.level.ServerPlayer>();
        for (var player : server.getPlayerList().getPlayers()) {
            // Squared distances avoid a square root: with a radius of 96 the bound is 9216 blocks
            // squared, measured from the centre block's middle.
            if (player.level() == level && player.isAlive() && Ghosts.isLivingTeammate(player)
                    && !player.isSpectator() && player.distanceToSqr(
                        hearth.getX() + 0.5, hearth.getY() + 0.5, hearth.getZ() + 0.5)
                    <= MUSIC_RADIUS * MUSIC_RADIUS) {
                out.add(player);
            }
        }
        return out;
    }

    /** Marks the shell mend due, unless already done, and tries to start it. */
    static void shellDue(MinecraftServer server) {
        String now = HallState.peek(server).data().claimedOf(KEY).get(SHELL);
        if (!active(server) || DONE.equals(now)) return;
        // The claim is written only on the first call, so repeated dawns do not churn the state.
        if (!DUE.equals(now)) {
            HallState.get(server).update(d -> d.withClaimed(KEY, SHELL, DUE));
        }
        startShell(server);
    }

    public static boolean shellPending(MinecraftServer server) {
        return DUE.equals(HallState.peek(server).data().claimedOf(KEY).get(SHELL));
    }

    public static boolean shellMended(MinecraftServer server) {
        return DONE.equals(HallState.peek(server).data().claimedOf(KEY).get(SHELL));
    }

    private static void startShell(MinecraftServer server) {
        // shellStarting covers the gap between submitting the build job and it setting shellMend,
        // so a tick in between cannot queue a second build.
        if (shellMend != null || shellStarting || !shellPending(server)
                || !HallRepair.gatesOpen(server, SHELL)) return;
        shellStarting = true;
        if (!WorkQueue.submit(Capstone.class, 2000, () -> {
            shellStarting = false;
            // The pending check is redone because the shell may have been finished or cleared
            // while this job waited.
            if (shellMend != null || !shellPending(server)) return; // another branch won
            var data = HallState.peek(server).data();
            var m = new ShellMend(data,
                    new ArrayList<>(HallTemplates.world(data, SHELL, true, 0).entrySet()),
                    HallTemplates.world(data, SHELL, false, 0));
            shellMend = m;
            queue(server, m);
        })) {
            shellStarting = false; // rejected: the next tick tries again
        }
    }

    private static void queue(MinecraftServer server, ShellMend m) {
        if (!WorkQueue.submit(Capstone.class, 400, () -> step(server, m))) {
            // Clearing shellMend lets startShell build a fresh mend on a later tick, which
            // restarts from cell 0.
            shellMend = null; // tried again on a later tick
        }
    }

    private static void step(MinecraftServer server, ShellMend m) {
        // A stale job from a dropped or replaced mend stops here instead of writing blocks.
        if (shellMend != m) return;
        try {
            ServerLevel level = server.overworld();
            int per = HallKeys.hallDawnCellsPerJob();
            if (m.progress[0] < m.cells.size()) {
                // Each job handles at most the configured batch, e.g. 500 cells with 200 per job
                // takes three jobs.
                int end = Math.min(m.cells.size(), m.progress[0] + per);
                while (m.progress[0] < end) {
                    var cell = m.cells.get(m.progress[0]);
                    BlockPos at = cell.getKey();
                    if (!level.isLoaded(at)) {
                        m.progress[1] = 1; // an unloaded cell: the mend stays due
                    } else {
                        BlockState now = level.getBlockState(at);
                        BlockState was = m.ruin.get(at);
                        boolean items = level.getBlockEntity(at) instanceof Container c
                                && !c.isEmpty();
                        if (HallRepairRules.mayRestore(now.isAir(),
                                was != null && now.is(was.getBlock()),
                                now.is(cell.getValue().getBlock()), items)) {
                            // UPDATE_CLIENTS sends the change without neighbour updates, so the
                            // rebuild does not set off cascading block reactions.
                            level.setBlock(at, cell.getValue(), Block.UPDATE_CLIENTS);
                        }
                    }
                    m.progress[0]++;
                }
                queue(server, m);
                return;
            }
            // The whole pass runs before giving up, so loaded cells are mended now and only the
            // unloaded ones wait for the next pass.
            if (m.progress[1] != 0) {
                shellMend = null; // a cell was cut off: stay due and come back
                return;
            }
            // Banners go up before the shell is marked done, so an exception from them leaves the
            // mend due and retried.
            banners(server, level, m.data);
            HallState.get(server).update(d -> d.withClaimed(KEY, SHELL, DONE));
            shellMend = null;
            Telemetry.note(server, "hall_room_repaired", SHELL, null);
        } catch (RuntimeException e) {
            // Drop the mend and leave the shell due, so it is retried on a later tick.
            shellMend = null;
            UltimateSkyblock.LOGGER.warn(
                    "The Hall's shell mend failed; it stays due and is tried again", e);
        }
    }

    /** Hangs a patterned white wall banner beside each loaded, solid buttress, into air cells only. */
    private static void banners(MinecraftServer server, ServerLevel level, HallStateData data) {
        Registry<BannerPattern> patterns = server.registryAccess()
                .lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers layers = new BannerPatternLayers.Builder()
                .add(patterns.getOrThrow(BannerPatterns.BORDER), DyeColor.GRAY)
                .add(patterns.getOrThrow(BannerPatterns.RHOMBUS_MIDDLE), DyeColor.ORANGE)
                .add(patterns.getOrThrow(BannerPatterns.CIRCLE_MIDDLE), DyeColor.WHITE)
                .build();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(
                Identifier.withDefaultNamespace("white_banner")));
        stack.set(DataComponents.BANNER_PATTERNS, layers);
        for (int[] b : BUTTRESSES) {
            BlockPos cell = HallLayout.world(data, b[0], BANNER_Y, b[1]);
            // A buttress cell that is unloaded or air has nothing to hang on, so it gets no banner
            // this pass and is not revisited once the shell is done.
            if (!level.isLoaded(cell) || level.getBlockState(cell).isAir()) continue;
            // Try the outward side first, then the inward side, then along the wall.
            Direction outward = b[0] < 16 ? Direction.WEST : Direction.EAST;
            for (Direction local : new Direction[]{outward, outward.getOpposite(),
                                                   Direction.NORTH, Direction.SOUTH}) {
                // Converts the template-local direction into world space for the Hall's placed
                // rotation.
                Direction face = HallLayout.facing(data, local);
                BlockPos at = cell.relative(face);
                if (!level.isLoaded(at) || !level.getBlockState(at).isAir()) continue;
                level.setBlock(at, WALL_BANNER.get().defaultBlockState()
                        .setValue(WallBannerBlock.FACING, face), Block.UPDATE_CLIENTS);
                if (level.getBlockEntity(at) instanceof BannerBlockEntity be) {
                    // Copies the pattern components from the item stack onto the placed banner so
                    // it shows the layers.
                    be.applyComponents(stack.getComponents(), DataComponentPatch.EMPTY);
                    be.setChanged();
                }
                break;
            }
        }
    }

    /** Every white wall banner cell beside the buttresses. */
    public static java.util.List<BlockPos> bannerCells(MinecraftServer server) {
        var data = HallState.peek(server).data();
        var out = new java.util.ArrayList<BlockPos>();
        ServerLevel level = server.overworld();
        for (int[] b : BUTTRESSES) {
            BlockPos cell = HallLayout.world(data, b[0], BANNER_Y, b[1]);
            for (Direction face : Direction.Plane.HORIZONTAL) {
                BlockPos at = cell.relative(face);
                // Unloaded chunks are read without a load check, so they simply report no banner.
                if (level.getBlockState(at).is(WALL_BANNER.get())) out.add(at);
            }
        }
        return out;
    }

    /** Relights the Hearth, requeues a lost dawn, delivers the next line and resumes the shell. */
    public static void tick(MinecraftServer server) {
        // Relighting each tick also restores a Hearth that was put out during the vigil.
        if (tonight(server) && active(server)) {
            lightHearth(server);
        }
        // With the night stood and the Hearth restored, a lost dawn is queued again.
        var cap = HallState.peek(server).data();
        // Recovers a dawn lost to a restart between the hearth mend and the dawn job running.
        if (active(server) && cap.claimedOf(KEY).containsKey(NIGHT) && !cap.run().capstone()
                && cap.restored().contains("hearth")) {
            queueDawn(server);
        }
        // The quiet-time lines: at most one per tick.
        int next = lineDue(cap);
        // lineDue gives LINES when there is nothing to deliver, so this skips with no claim and
        // also once all three lines are given.
        if (next < LINES) {
            String key = LINE + (next + 1);
            GIVEN.add(key);
            HallState.get(server).update(d -> d.withClaimed(KEY, LINE_CLAIM, Integer.toString(next + 1)));
            Component line = Component.translatable(key);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                Overlay.sendQueued(player, line);
            }
        }
        startShell(server);
        IslandProjects.announceHomecoming(server);
    }

    /** Quiet-time lines delivered since the server started. */
    public static java.util.List<String> linesGiven() { return java.util.List.copyOf(GIVEN); }

    private static int lineDue(HallStateData data) {
        String claim = data.claimedOf(KEY).get(LINE_CLAIM);
        // A missing, empty or unparsable claim counts as all lines given, so no lines play before
        // dawn writes "0".
        if (claim == null || claim.isEmpty()) return LINES;
        try {
            return Math.max(0, Math.min(LINES, Integer.parseInt(claim)));
        } catch (NumberFormatException e) {
            return LINES;
        }
    }

    private static long day(MinecraftServer server) {
        // Day numbers start at 1: clock times 0 to 23999 are day 1, 24000 starts day 2.
        return server.overworld().getOverworldClockTime() / 24_000L + 1;
    }
}
