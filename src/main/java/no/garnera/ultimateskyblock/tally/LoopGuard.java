package no.garnera.ultimateskyblock.tally;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;

/**
 * Keeps drops that players placed, threw or harvested from being
 * tallied, and credits tallies in range with untainted pickups and with
 * conversions paid for by earlier pickups.
 */
public final class LoopGuard {
    /** Radius, in blocks, within which a tally is credited. */
    public static final int RANGE = 48;

    /** Ticks a pickup credit stays spendable by a conversion. */
    public static final int CREDIT_TICKS = 2_400;

    /**
     * Drops that are never counted; held weakly so an entry goes with
     * its entity.
     */
    private static final Set<ItemEntity> TAINTED = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * Nesting depth of the current thread's tainting span: drops that
     * load while it is above zero are tainted. Counted rather than
     * toggled so spans can nest.
     */
    private static final ThreadLocal<int[]> TAINTING = ThreadLocal.withInitial(() -> new int[1]);

    /** Each live ledger, by level, for the hoppers to report to. */
    private static final Map<ServerLevel, Set<TallyBlockEntity>> TALLIES = new java.util.WeakHashMap<>();

    private LoopGuard() {
    }

    public static void register() {
        // Only ENTITY_LOAD taints drops that appear inside a span, so drops spawned outside one by
        // the same block stay countable.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Drops loading inside a tainting span or a harvest are tainted.
            if (entity instanceof ItemEntity item && (TAINTING.get()[0] > 0 || Harvest.current() != null))
                TAINTED.add(item);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Cleared on stop so no entry outlives the server whose levels and entities it keys.
            TAINTED.clear();
            TALLIES.clear();
        });
    }

    /** A player threw this: never counted, on pickup or anywhere else. */
    public static void droppedByPlayer(ItemEntity item) {
        TAINTED.add(item);
    }

    public static void taintingBegin() {
        TAINTING.get()[0]++;
    }

    public static void taintingEnd() {
        // Each begin must be matched by one end on the same thread; a missed end leaves every
        // later drop on that thread tainted.
        TAINTING.get()[0]--;
    }

    /**
     * If the block at {@code pos} was placed by a player, clear its
     * placement mark and open a tainting span, which the caller closes
     * with {@link #taintingEnd}; returns whether a span was opened.
     */
    public static boolean placedDrops(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel server && PlacedBlocks.isPlaced(server, pos)) {
            PlacedBlocks.clear(server, pos);
            taintingBegin();
            return true;
        }
        return false;
    }

    /**
     * Whether the state is kelp or kelp plant.
     */
    public static boolean watches(BlockState state) {
        return state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT);
    }

    /** The survivor of a merge carries the taint of the merged drop. */
    public static void merged(ItemEntity into, ItemEntity from) {
        // Without this a tainted drop could merge into a clean one and be counted through it.
        if (TAINTED.contains(from)) TAINTED.add(into);
    }

    /** Whether a drop is tainted. */
    public static boolean tainted(ItemEntity item) {
        return TAINTED.contains(item);
    }

    /** A ledger bound (or loaded): hoppers hear it. */
    static void track(ServerLevel level, TallyBlockEntity tally) {
        TALLIES.computeIfAbsent(level, l -> Collections.newSetFromMap(new java.util.WeakHashMap<>())).add(tally);
    }

    /** A ledger gone (or unloaded): out of every hearing. */
    static void untrack(ServerLevel level, TallyBlockEntity tally) {
        Set<TallyBlockEntity> set = TALLIES.get(level);
        if (set != null) set.remove(tally);
    }

    /**
     * A container picked up an untainted drop: credit every tally in
     * range of it, measured from the hopper when the container is one.
     */
    public static void pickedUp(net.minecraft.world.Container target, ItemEntity entity, Item item, int count) {
        if (count <= 0 || TAINTED.contains(entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;

        Set<TallyBlockEntity> near = TALLIES.get(level);
        if (near == null || near.isEmpty()) return;

        double x, y, z;
        // A hopper is measured from itself, since it draws drops from above it.
        if (target instanceof net.minecraft.world.level.block.entity.Hopper hopper) {
            x = hopper.getLevelX();
            y = hopper.getLevelY();
            z = hopper.getLevelZ();
        } else {
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
        }
        long now = level.getGameTime();
        for (TallyBlockEntity ledger : near) {
            // Squared distance against the block centre, so RANGE 48 means within 48 blocks of the
            // centre; removed tallies still held in the weak set are skipped.
            if (!ledger.isRemoved() && ledger.getBlockPos().distToCenterSqr(x, y, z) <= (double) (RANGE * RANGE)) {
                ledger.credit(item, count, now);
            }
        }
    }

    /** Whether any ledger is tracked in this level. */
    public static boolean hasTallies(ServerLevel level) {
        Set<TallyBlockEntity> near = TALLIES.get(level);
        return near != null && !near.isEmpty();
    }

    /**
     * A conversion finished at {@code at}: every tally in range that
     * holds live credits for all inputs spends them and is credited with
     * the output.
     */
    public static void converted(ServerLevel level, BlockPos at, List<Item> inputs, Item output, int count) {
        Set<TallyBlockEntity> near = TALLIES.get(level);
        if (near == null || near.isEmpty() || !SkyblockConfig.get().processedOrdersEnabled || count <= 0) return;
        try (Perf.Timer t = Perf.time("processed.credit")) {
            long now = level.getGameTime();
            boolean credited = false;
            for (TallyBlockEntity tally : near) {
                if (!tally.isRemoved()
                    && tally.getBlockPos().distToCenterSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) <= RANGE * (double) RANGE
                    && tally.credits().spendAll(inputs, now)) {
                    tally.credit(output, count, now);
                    credited = true;
                }
            }
            if (credited) Telemetry.count(level.getServer(), "works.processed", count);
        }
    }

    /**
     * Time-windowed pickup credits: each expires {@link #CREDIT_TICKS}
     * after it was minted, so unspent ones cannot pay for a later
     * conversion.
     */
    static final class Credits {
        /** Per item: FIFO of {expiry, count}. */
        private final Map<Item, ArrayDeque<long[]>> byItem = new HashMap<>();

        /** Mint {@code count} credits expiring {@link #CREDIT_TICKS} ticks from now. */
        void add(Item item, int count, long now) {
            ArrayDeque<long[]> queue = byItem.computeIfAbsent(item, i -> new ArrayDeque<>());
            while (!queue.isEmpty() && queue.peekFirst()[0] <= now) queue.pollFirst();
            long[] last = queue.peekLast();
            // Credits minted in the same tick share one cell.
            if (last != null && last[0] == now + CREDIT_TICKS) last[1] += count;
            else queue.addLast(new long[] {now + CREDIT_TICKS, count});
        }

        /** One spend of an item; false when nothing live covers it. */
        boolean spend(Item item, long now) {
            ArrayDeque<long[]> queue = byItem.get(item);
            if (queue == null) return false;
            while (!queue.isEmpty() && queue.peekFirst()[0] <= now) queue.pollFirst();
            long[] first = queue.peekFirst();
            if (first == null) return false;
            // The cell is dropped once its count runs out so peekFirst never sees an empty cell.
            if (--first[1] <= 0) queue.pollFirst();
            return true;
        }

        /** Purge expired and total what is live of one item. */
        private long live(Item item, long now) {
            ArrayDeque<long[]> queue = byItem.get(item);
            if (queue == null) return 0;
            while (!queue.isEmpty() && queue.peekFirst()[0] <= now) queue.pollFirst();
            long n = 0;
            for (long[] credit : queue) n += credit[1];
            return n;
        }

        /** Spend every input once each, all or nothing: a repeated
         * input needs its credit once per occurrence. */
        boolean spendAll(List<Item> inputs, long now) {
            // An empty input list credits nothing.
            if (inputs.isEmpty()) return false;
            // First check, then spend: never mutate on a failed match.
            for (int i = 0; i < inputs.size(); i++) {
                Item item = inputs.get(i);
                int first = inputs.indexOf(item);
                if (first == i) {
                    int need = 0;
                    for (Item other : inputs) if (other == item) need++;
                    if (live(item, now) < need) return false;
                }
            }
            // Every spend succeeds here because the check above already found enough live credits,
            // and nothing expires between the two at the same now.
            for (Item item : inputs) spend(item, now);
            return true;
        }
    }
}
