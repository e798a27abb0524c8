/*
 * Tracks players riding happy ghasts and regrows the dried ghast block of visited Nether soul sand
 * valley islets. A tick hook runs sweep every 20 ticks, but only in a skyblock world with the
 * travel flag on. Each sweep does two things. First, it pins each ridden ghast, adds the distance
 * flown since the last sweep to telemetry, and emits a boarding cue at most once a day per player.
 * Second, it classifies islets, then restores any empty dried ghast cell, either at once when a
 * ghast tear lies nearby or when its day timer in LoreState is due. The four static maps persist
 * between sweeps and are cleared when the server stops.
 */
package no.garnera.ultimateskyblock.travel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.callback.Regrowth;
import no.garnera.ultimateskyblock.callback.RegrowthRules;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Happy ghast ferry: tracks ridden ghasts and the distance they fly, and
 * regrows the dried ghasts of visited soul sand valley islets, at once when
 * a ghast tear is dropped on the spot.
 */
public final class Ferry {
    public static final String TAG = "ultimateskyblock.ferry";
    /**
     * LoreState atom that marks the first ride on this server; while it is absent, every board
     * counts as first.
     */
    private static final String FIRST = "ferry:first";
    /**
     * Restoring needs no non-spectator within 6 blocks of the cell. The tear box is the cell
     * inflated by 3 on each side, so 7 by 7 by 7 blocks.
     */
    private static final int ARCH_RADIUS = 6, TEAR_RADIUS = 3;
    /**
     * Ghast UUID to its position at the previous sweep; entries for ghasts nobody rides are pruned
     * at the end of rides.
     */
    private static final Map<java.util.UUID, Vec3> LAST = new HashMap<>();
    /**
     * Player UUID to the day of their last boarding cue; entries are dropped only when the server
     * stops.
     */
    private static final Map<java.util.UUID, Long> BOARDED = new HashMap<>();

    /**
     * Islet keys starting with this prefix are the only ones classify considers.
     */
    private static final String NETHER_PREFIX = net.minecraft.world.level.Level.NETHER.identifier() + ":";
    /** A dried ghast found at a valley islet, and the dimension it lies in. */
    private record Cell(BlockPos pos, BlockState state) {}
    /**
     * Keeps the dimension so arch can look up the level the cell lies in.
     */
    private record Valley(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, Cell cell) {}
    /**
     * Islet key to the first dried ghast found for it.
     */
    private static final Map<String, Valley> VALLEYS = new HashMap<>();
    /**
     * Islet keys already settled, so classify skips them on later sweeps.
     */
    private static final java.util.Set<String> CLASSIFIED = new java.util.HashSet<>();

    private Ferry() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Ferry::tick);
        // The maps are static, so clearing them keeps a later server in the same JVM from seeing
        // stale entries.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LAST.clear();
            BOARDED.clear();
            VALLEYS.clear();
            CLASSIFIED.clear();
        });
    }

    private static void tick(MinecraftServer server) {
        // Every tick divisible by 200 is also divisible by 20, so the daily pass in arch falls on
        // every tenth sweep.
        if (server.getTickCount() % 20 != 0) return;
        sweep(server);
    }

    /** Runs once a second; the regrow timers advance every 200 ticks. */
    public static void sweep(MinecraftServer server) {
        if (!Features.flag("travel") || !SkyblockState.isSkyblock(server)) return;
        Features.guard("travel",
                () -> {
                    try (var t = Perf.time("travel.tick")) {
                        rides(server);
                        // The daily flag only gates starting and checking timers. Tear restores
                        // run on every sweep.
                        arch(server, server.getTickCount() % 200 == 0);
                    }
                });
    }

    private static void rides(MinecraftServer server) {
        long today = Regrowth.today(server);
        // Ghasts ridden this sweep; LAST is pruned to these afterwards.
        List<java.util.UUID> riding = new java.util.ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()
                    || !(player.getVehicle() instanceof HappyGhast ghast)) continue;
            riding.add(ghast.getUUID());
            // Pin the ridden ghast so it does not despawn mid-crossing.
            if (!ghast.entityTags().contains(TAG)) {
                ghast.addTag(TAG);
                ghast.setPersistenceRequired();
            }

            // Count the blocks flown since the last sweep.
            Vec3 now = ghast.position();
            // On the first sweep for a ghast, before is null, so only the position is recorded.
            Vec3 before = LAST.put(ghast.getUUID(), now);
            if (before != null) {
                // A move of (3, 4, 0) counts 5 blocks. A jump longer than 64 blocks counts 0.
                int blocks = FerryRules.flown(now.x - before.x, now.y - before.y, now.z - before.z);
                if (blocks > 0) Telemetry.count(server, player, "ferry.blocks", blocks);
            }

            LoreState state = LoreState.get(server);
            boolean first = !state.data().atoms().contains(FIRST);
            // A missing entry defaults to -1, which counts as due. With a last day of 4, a board
            // on day 4 is skipped and a board on day 5 cues.
            if (!first && !FerryRules.boardCueDue(
                    BOARDED.getOrDefault(player.getUUID(), -1L), today)) continue;
            BOARDED.put(player.getUUID(), today);
            Cues.emit(player.level(), player.blockPosition(), "NOTABLE", "ferry.board");
            Telemetry.note(server, "travel_ferry",
                    first ? "first" : "ride:" + player.level().dimension().identifier(), player);
            // After the first board, later boards follow only the daily rule.
            if (first) state.update(b -> b.atom(FIRST));
        }
        LAST.keySet().removeIf(id -> !riding.contains(id));
    }

    /** Finds the dried ghasts of visited Nether islets in soul sand valleys.
     *  Each islet is classified once. */
    private static void classify(MinecraftServer server) {
        // Loops over a copy of the distinct visited islet keys.
        for (String key : java.util.List.copyOf(TeamState.get(server).distinct(Keystones.ISLETS_VISITED))) {
            if (!key.startsWith(NETHER_PREFIX) || CLASSIFIED.contains(key)) continue;
            // Only the first dried ghast cell found in a valley islet is kept; its position is
            // stored as an immutable copy.
            for (Regrowth.Visited islet : Regrowth.startsAt(server, key, "soul_sand_valley")) {
                Regrowth.cells(server, islet.start(),
                        java.util.List.of(Blocks.DRIED_GHAST)).stream().findFirst().ifPresent(c ->
                        VALLEYS.put(key, new Valley(islet.level().dimension(),
                                new Cell(c.pos().immutable(), c.state()))));
                // The key is settled even when no dried ghast is found, as long as a valley start
                // exists.
                CLASSIFIED.add(key);
            }
            // Islets with a known start outside a valley are settled too,
            // so they are not scanned again.
            if (!CLASSIFIED.contains(key)
                    && !Regrowth.startsAt(server, key, null).isEmpty()) CLASSIFIED.add(key);
        }
    }

    /** Starts regrow timers for empty dried ghast cells, restores them when
     *  due and no player is near, and restores one at once when a ghast tear
     *  lies nearby. */
    private static void arch(MinecraftServer server, boolean daily) {
        LoreState state = LoreState.get(server);
        long today = Regrowth.today(server);
        int days = no.garnera.ultimateskyblock.SkyblockConfig.get().driedGhastRegrowDays;
        // Classification runs before the loop, so islets visited since the last sweep are picked
        // up at once.
        classify(server);

        for (var entry : VALLEYS.entrySet()) {
            Cell cell = entry.getValue().cell();
            var level = server.getLevel(entry.getValue().dimension());
            if (level == null) continue;
            String key = entry.getKey() + "|ghast";
            Long seen = state.data().regrow().get(key);
            // When the chunk is not loaded, the cell is skipped and its timer is left unchanged.
            if (!level.hasChunkAt(cell.pos())) continue;
            BlockState there = level.getBlockState(cell.pos());
            // An occupied cell resets the timer to NOT_COUNTING, so the next empty spell counts
            // from scratch.
            if (!there.isAir()) {
                if (seen != null && seen != FerryRules.NOT_COUNTING) {
                    state.update(b -> b.regrow(key, FerryRules.NOT_COUNTING));
                }
                continue;
            }
            // A ghast tear dropped near the empty cell restores it at once.
            List<ItemEntity> tears = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(cell.pos()).inflate(TEAR_RADIUS),
                    e -> e.getItem().is(Items.GHAST_TEAR));
            // The cell is known to be air at this point, so cellEmpty is passed as true.
            if (FerryRules.tearDue(true, tears.size())) {
                ItemEntity tear = tears.getFirst();
                // Only one item is taken from the first tear stack; the entity is removed only
                // once its stack is empty.
                tear.getItem().shrink(1);
                if (tear.getItem().isEmpty()) tear.discard();
                put(level, cell, state, key);
                Telemetry.count(server, "ferry.tears", 1L);
                for (ServerPlayer near : level.players()) {
                    // 256 is 16 squared, so players within 16 blocks of the cell centre get the
                    // hint.
                    if (near.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(cell.pos())) <= 256) {
                        no.garnera.ultimateskyblock.ui.Hints.deed(near, "ghast_tear_laid");
                    }
                }
                continue;
            }
            if (!daily) continue;
            if (seen == null || seen == FerryRules.NOT_COUNTING) {
                // Count from the day the cell is first seen empty.
                state.update(b -> b.regrow(key, today));
            } else if (FerryRules.restoreDue(today, seen, days)) {
                double nearest = level.players().stream().filter(p -> !p.isSpectator())
                        .mapToDouble(p -> p.distanceToSqr(
                                net.minecraft.world.phys.Vec3.atCenterOf(cell.pos())))
                        .min().orElse(Double.MAX_VALUE);
                if (RegrowthRules.clearOfPlayers(Math.sqrt(nearest), ARCH_RADIUS)) {
                    // Runs as deferred work, so the job checks that the cell is still air before
                    // placing the block.
                    WorkQueue.submit(Ferry.class, 50, () -> {
                        if (level.getBlockState(cell.pos()).isAir()) put(level, cell, state, key);
                    });
                }
            }
        }
    }

    private static void put(net.minecraft.server.level.ServerLevel level,
                            Cell cell, LoreState state, String key) {
        // Flags 18 are 2 and 16: the change is sent to clients, and neighbour shape updates are
        // skipped.
        level.setBlock(cell.pos(), cell.state(), 18);
        state.update(b -> b.regrow(key, FerryRules.NOT_COUNTING));
        Cues.emit(level, cell.pos(), "MINOR", "islet.regrow");
    }
}
