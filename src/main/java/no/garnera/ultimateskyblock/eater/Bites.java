/*
 * Removes edible blocks from the current fight's arena in small jobs on the work queue. eat
 * classifies each requested cell, keeps those BiteRules.edible accepts, orders them top first and
 * submits batches sized by plan; each job, when run, looks at its cells again and sets them to
 * air. classify checks protected blocks before lanterns and the deck, and holdsABell spares blocks
 * a bell rests on. The eaten and jobs counters are shared by every job and only grow.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.run.Telemetry;

public final class Bites {

    /** How many jobs a tick's bites are split into, at most. */
    static final int SHARES = 2;

    /** Blocks per job and the work-queue cost of each job. */
    record Plan(int perJob, int cost) {
    }

    /**
     * shares is statements clamped to 1..SHARES, and both values are ceiling divisions by it: with
     * 5 statements and a 1000 microsecond budget, shares is 2, giving 3 blocks and a cost of 500
     * per job; with 1 statement it is one block at the full budget.
     */
    static Plan plan(int statements, int budgetMicros) {
        int shares = Math.max(1, Math.min(SHARES, statements));
        return new Plan(
                Math.max(1, (statements + shares - 1) / shares),
                Math.max(1, (Math.max(1, budgetMicros) + shares - 1) / shares));
    }

    private Bites() {
    }

    /** Eats the given cells in the current fight's arena; returns how many were queued. */
    public static int eat(ServerLevel level, List<BlockPos> cells) {
        EaterFight fight = EaterFight.current();
        // No fight, or a fight in another level, queues nothing.
        if (fight == null || fight.level() != level) {
            return 0;
        }
        // The deck's lowest y separates DECK cells, at or below it, from STANDING cells above.
        return eat(level, fight.arena().box(), fight.arena().deckBounds().minY(),
                fight.settings().eatPerTick(), cells);
    }

    /** Keeps the edible cells, orders them top first and queues them in small jobs. */
    static int eat(ServerLevel level, BoundingBox box,
                   int bedrockY, int eatPerTick, List<BlockPos> cells) {
        List<int[]> todo = new ArrayList<>();
        for (BlockPos at : cells) {
            if (BiteRules.edible(classify(level, box, bedrockY, at))) {
                todo.add(new int[]{at.getX(), at.getY(), at.getZ()});
            }
        }
        // Sorting by descending y queues blocks higher up before the ones below them.
        List<int[]> ordered = BiteRules.order(todo);
        int share = Math.max(1, eatPerTick);
        // Job size comes from eatPerTick, not from how many cells are edible: with eatPerTick 5
        // each job holds 3 cells, so 7 edible cells go out as jobs of 3, 3 and 1, each costing
        // half the budget.
        Plan plan = plan(share, SkyblockConfig.get().workQueueBudgetMicros);
        int perJob = plan.perJob();
        int cost = plan.cost();
        int submitted = 0;
        int consumed = 0;
        for (int take : BiteRules.batches(ordered.size(), perJob)) {
            // Copied so the job's lambda holds its own list rather than a view of ordered.
            List<int[]> slice = new ArrayList<>(ordered.subList(consumed, consumed + take));
            consumed += take;
            boolean queued = WorkQueue.submit(Bites.class, cost, () -> job(level, box, bedrockY, slice));
            if (!queued) {
                // The queue refused the job; the rest is not queued either.
                break;
            }
            // Counts cells handed to accepted jobs; a job may still skip some of them.
            submitted += take;
        }
        return submitted;
    }

    private static void job(ServerLevel level, BoundingBox box,
                            int bedrockY, List<int[]> slice) {
        try (Perf.Timer ignored = Perf.time("eater.bite")) {
            int taken = 0;
            for (int[] c : slice) {
                BlockPos at = new BlockPos(c[0], c[1], c[2]);
                // One last look: something placed here since the plan stays standing.
                if (level.getBlockState(at).isAir()
                        || !BiteRules.edible(classify(level, box, bedrockY, at))) {
                    continue;
                }
                // A failed write is not counted. Flags 34: notify clients, no drops.
                if (level.setBlock(at, Blocks.AIR.defaultBlockState(), 34)) {
                    taken++;
                }
            }
            eaten += taken;
            // Counts every run, even one that ate nothing.
            jobs++;
            if (taken > 0) {
                Telemetry.count(level.getServer(), "eater.eaten", taken);
            }
        }
    }

    static boolean eatable(ServerLevel level, BoundingBox box,
                           int bedrockY, BlockPos at) {
        return box.isInside(at) && !level.getBlockState(at).isAir()
                && BiteRules.edible(classify(level, box, bedrockY, at));
    }

    /** Decides what a cell is. Protected blocks are checked before lanterns and
     *  the deck; a cell outside the box or in an unloaded chunk is OUTSIDE. */
    static BiteRules.Kind classify(ServerLevel level,
                 BoundingBox box,
                 int bedrockY, BlockPos at) {
        // Chunk coordinates are block coordinates shifted by 4; getChunkNow gives null for a chunk
        // that is not loaded, so such cells are never eaten.
        if (!box.isInside(at) || level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4) == null) {
            return BiteRules.Kind.OUTSIDE;
        }
        BlockState state = level.getBlockState(at);
        Block block = state.getBlock();
        if (block instanceof EnderChestBlock) {
            return BiteRules.Kind.ENDER_CHEST;
        }
        if (block instanceof BedBlock) {
            return BiteRules.Kind.BED;
        }
        if (block instanceof RespawnAnchorBlock) {
            return BiteRules.Kind.ANCHOR;
        }
        if (block instanceof LecternBlock) {
            return BiteRules.Kind.LECTERN;
        }
        if (block instanceof BellBlock) {
            return BiteRules.Kind.BELL;
        }
        // Block entities that are not containers fall through to the later checks.
        if (block instanceof EntityBlock) {
            BlockEntity entity = level.getBlockEntity(at);
            if (entity instanceof Container) {
                return BiteRules.Kind.CONTAINER;
            }
        }
        // Tested before the lantern check, so a lantern that holds a bell is BELL_SUPPORT and is
        // spared.
        if (holdsABell(level, at)) {
            return BiteRules.Kind.BELL_SUPPORT;
        }
        if (isLantern(state)) {
            return BiteRules.Kind.LANTERN;
        }
        // DECK and STANDING are both edible; the split only reflects height.
        return at.getY() > bedrockY ? BiteRules.Kind.STANDING : BiteRules.Kind.DECK;
    }

    private static boolean holdsABell(ServerLevel level, BlockPos at) {
        for (Direction side : Direction.values()) {
            BlockPos around = at.relative(side);
            BlockState state = level.getBlockState(around);
            if (!state.is(Blocks.BELL)) {
                continue;
            }
            // The attachment gives the side of the bell its support lies on: a floor bell counts
            // when it is on this block's UP side, a ceiling bell on its DOWN side, and a wall bell
            // on any horizontal side, whichever way it faces.
            BellAttachType attach = state.getValue(BellBlock.ATTACHMENT);
            Direction hanging = switch (attach) {
                case FLOOR -> Direction.UP;
                case CEILING -> Direction.DOWN;
                case SINGLE_WALL, DOUBLE_WALL -> side.getAxis().isHorizontal() ? side : null;
            };
            if (hanging == side) {
                return true;
            }
        }
        return false;
    }

    static boolean isLantern(BlockState state) {
        // Any block whose registry path ends in copper_lantern counts, whatever its namespace.
        return state.is(ModBlocks.WHALE_LANTERN)
                || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().endsWith("copper_lantern");
    }

    /**
     * Totals across all levels and fights since the class loaded; nothing here resets them.
     */
    private static long eaten;
    private static int jobs;

    public static long eatenTotal() {
        return eaten;
    }

    public static int jobsRun() {
        return jobs;
    }
}
