package no.garnera.ultimateskyblock.world;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import no.garnera.ultimateskyblock.skill.perks.MiningPerks;
import no.garnera.ultimateskyblock.team.TeamState;

/**
 * Generator pacing for the team. The {@code generator_rank} counter climbs with each rung quest the
 * team completes, and a block formed by a generator that is removed again is brought forward to
 * re-form sooner, at the rank's pace. The rank is capped at three.
 */
public final class GeneratorSpeed {

    private GeneratorSpeed() {
    }

    /**
     * The team counter holding the generator rank.
     */
    private static final String RANK = "ultimateskyblock:generator_rank";

    /**
     * The quests that raise the rank, one per rung.
     */
    private static final String[] QUESTS = {
            "challenges/t1/rock_bottom",
            "challenges/t2/heavy_metal",
            "challenges/t3/lava_lamp"
    };

    /**
     * Per chunk, the block id formed by a generator at each packed position, persisted with the chunk.
     */
    public static final AttachmentType<Map<String, String>> FACES = AttachmentRegistry.create(
            Identifier.parse("ultimateskyblock:generator_faces"),
            builder -> builder.persistent(Codec.unboundedMap(Codec.STRING, Codec.STRING)));

    /**
     * Ticks until a generator re-forms, per rank; the nether runs faster.
     */
    private static final int[] TICKS = {30, 24, 21, 18};
    /**
     * Indexed by the same clamped rank as TICKS, so both arrays must keep the same length.
     */
    private static final int[] TICKS_NETHER = {10, 9, 8, 7};

    /**
     * The re-form time in ticks for the rank, clamped to the known ranks.
     */
    public static int ticks(int rank, boolean nether) {
        // The clamp keeps a negative or oversized rank in bounds, e.g. rank 7 reads index 3 (18
        // ticks, or 7 in the nether).
        return (nether ? TICKS_NETHER : TICKS)[Math.clamp(rank, 0, TICKS.length - 1)];
    }

    /**
     * The stored counter can hold any value; the clamp keeps it between 0 and 3.
     */
    public static int rank(MinecraftServer server) {
        return Math.clamp(TeamState.get(server).counter(RANK), 0, TICKS.length - 1);
    }

    /**
     * Raises the rank for completed quests whose tier is open and announces the new pace; polled once
     * a second.
     */
    public static void refresh(MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return;
        TeamState team = TeamState.get(server);
        // next starts at the current rank, so a rank is never lowered here.
        int old = rank(server), next = old;
        for (int rung = 0; rung < QUESTS.length; rung++) {
            // a quest only counts once its tier is open.
            if (team.openTier() >= rung + 1
                    && team.distinct("advancements").contains("ultimateskyblock:" + QUESTS[rung])) {
                // The highest qualifying rung wins, so finishing rung 3 before rung 1 still lifts
                // the rank to 3.
                next = Math.max(next, rung + 1);
            }
        }
        // Nothing is announced unless the rank went up, so polling every second sends no repeats.
        if (next <= old) return;
        // The counter is only additive, so the difference is added to land exactly on next.
        team.add(RANK, next - old);
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "notes.ultimateskyblock.msg.generator",
                next, ticks(next, false) / 20.0, ticks(next, true) / 20.0), false);
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every 20 ticks is roughly once a second at the normal tick rate.
            if (server.getTickCount() % 20 == 0) refresh(server);
            // Iterates a copy of the outer map, since a removal during the pass can add a new
            // dimension key.
            for (var entry : Map.copyOf(WAITING).entrySet()) {
                ServerLevel level = server.getLevel(entry.getKey());
                // drained up front so a fresh break during the pass joins the next one rather than
                // the list being iterated.
                var due = new java.util.HashMap<>(entry.getValue());
                entry.getValue().clear();
                // The queue is already cleared at this point, so entries skipped here are dropped,
                // not retried.
                if (level == null || !SkyblockState.isSkyblock(server) || rank(server) == 0) continue;
                for (var pending : due.entrySet()) {
                    BlockPos pos = pending.getKey();
                    // skip positions that are unloaded, too old, or filled with a solid block again.
                    if (!level.hasChunkAt(pos) || level.getGameTime() - pending.getValue() > 2) continue;
                    // Any solid block skips, but an air block or a block holding fluid still
                    // counts as open.
                    if (!level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty()) continue;
                    // the remaining wait, minus the ticks since removal, never below one tick.
                    MiningPerks.bringForward(level, pos, Math.max(1, ticks(rank(server),
                            level.dimension() == Level.NETHER) - (int) (level.getGameTime() - pending.getValue())));
                }
            }
        });
        // WAITING is static and outlives a server in the same process, so it is emptied on stop.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> WAITING.clear());
    }

    /**
     * Records a block formed by a generator in its chunk's attachment and returns the state unchanged.
     */
    public static BlockState formed(Level level, BlockPos pos, BlockState state) {
        // Only server levels on a skyblock server are recorded; otherwise the state passes
        // straight through.
        if (level instanceof ServerLevel server && SkyblockState.isSkyblock(server.getServer())) {
            LevelChunk chunk = server.getChunkAt(pos);
            var faces = chunk.getAttached(FACES);
            // The attachment map is copied and set again rather than edited in place, so
            // setAttached always receives a new map.
            var next = faces == null ? new java.util.HashMap<String, String>() : new java.util.HashMap<>(faces);
            next.put(Long.toString(pos.asLong()), BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            chunk.setAttached(FACES, next);
            // Marks the chunk unsaved so the new record is saved with it.
            chunk.markUnsaved();
        }
        return state;
    }

    /**
     * Whether the block at the position is still the one a generator formed there.
     */
    public static boolean known(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        var faces = level.getChunkAt(pos).getAttached(FACES);
        // False when nothing is recorded; the registry id must match exactly, so a block of
        // another kind placed there reads as unknown.
        return faces != null && BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString()
                .equals(faces.get(Long.toString(pos.asLong())));
    }

    /**
     * Whether a formed block at the position was removed this very tick.
     */
    public static boolean justRemoved(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        var pending = WAITING.get(level.dimension());
        // Objects.equals compares the boxed Long time with the recorded value, and is false when
        // no entry exists.
        return pending != null && java.util.Objects.equals(level.getGameTime(), pending.get(pos));
    }

    // per dimension, positions whose formed block was removed, with the game time of the removal.
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Map<BlockPos, Long>> WAITING = new java.util.HashMap<>();

    /**
     * A block change in a chunk: when a formed block is replaced by another block, its record is
     * dropped and the position is queued to re-form sooner.
     */
    public static void changed(LevelChunk chunk, BlockPos pos, BlockState before, BlockState after) {
        var faces = chunk.getAttached(FACES);
        // Same-block changes, such as a state property update, do not count as a removal.
        if (faces == null || before == null || before.is(after.getBlock())
                || !(chunk.getLevel() instanceof ServerLevel level)) return;
        String key = Long.toString(pos.asLong());
        // only the block that was formed there counts.
        if (!BuiltInRegistries.BLOCK.getKey(before.getBlock()).toString().equals(faces.get(key))) return;
        var next = new java.util.HashMap<>(faces);
        next.remove(key);
        chunk.setAttached(FACES, next);
        chunk.markUnsaved();
        // The position is made immutable because a mutable key could later change under the map.
        WAITING.computeIfAbsent(level.dimension(), dim -> new java.util.HashMap<>())
                .put(pos.immutable(), level.getGameTime());
    }

}
