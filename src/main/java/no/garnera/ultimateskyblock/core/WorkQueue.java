package no.garnera.ultimateskyblock.core;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * Bounded per-tick-budget queue for server-thread work, drained every server tick until the
 * budget is spent. Idle servers do nothing (the tick handler skips an empty queue).
 * {@link #flushNow} empties the queue synchronously for the game tests.
 */
public final class WorkQueue {
    /** One queued unit of server-thread work, tagged with the feature that queued it. */
    private record Job(Class<?> owner, int cost, Runnable run) {
    }

    /** Work held back until a server tick at or after {@code due}. */
    private record Later(long due, Job job) {
    }

    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final ArrayDeque<Later> later = new ArrayDeque<>();
    private final int maxPending;

    public WorkQueue(int maxPending) {
        this.maxPending = maxPending;
    }

    /** Queues a job; false when the queue is full. */
    public boolean add(Class<?> owner, int costMicros, Runnable job) {
        // Delayed jobs count against the same cap as live ones.
        if (jobs.size() + later.size() >= maxPending) {
            return false;
        }
        // Costs are at least 1, so zero or negative costs still use up budget and a pass cannot
        // loop without end.
        jobs.addLast(new Job(owner, Math.max(1, costMicros), job));
        return true;
    }

    /** Queues a job for a tick at or after {@code due}: the queue's own ticker releases it then. */
    public boolean addLater(Class<?> owner, int costMicros, long due, Runnable job) {
        if (jobs.size() + later.size() >= maxPending) {
            return false;
        }
        later.addLast(new Later(due, new Job(owner, Math.max(1, costMicros), job)));
        return true;
    }

    /** Moves the delayed jobs that are now due into the live queue, in queueing order. */
    public int releaseDue(long gameTime) {
        int moved = 0;
        Iterator<Later> it = later.iterator();
        while (it.hasNext()) {
            Later l = it.next();
            // Only due jobs are removed; later ones stay in queueing order, even when ordered by
            // due tick they are not.
            if (gameTime >= l.due()) {
                it.remove();
                jobs.addLast(l.job());
                moved++;
            }
        }
        return moved;
    }

    public int delayed() {
        return later.size();
    }

    /**
     * Runs jobs while the budget lasts; always runs at least one job when given a positive
     * budget. A failing job is logged (the server tick must not die of one) and consumes its
     * budget like a successful one.
     */
    public int run(int budgetMicros) {
        int ran = 0;
        // only the first failure is logged with its stack; the rest are counted
        int failed = 0;
        Class<?> firstFailed = null;
        // The first job always runs with a positive budget, so one costly job cannot stall the
        // queue. The budget can be overshot by the last job's cost: with budget 1000 and costs
        // 600, 600, both run.
        for (long spent = 0; !jobs.isEmpty() && (spent < budgetMicros || (ran == 0 && budgetMicros > 0)); ) {
            Job job = jobs.pollFirst();
            try (Perf.Timer ignored = Perf.time(label(job.owner()))) {
                job.run().run();
            } catch (RuntimeException e) {
                // a failing job must not die in the server tick — it pays for the failure
                // with its budget like a successful one, so a burst of broken jobs cannot
                // starve the healthy ones
                if (failed++ == 0) {
                    firstFailed = job.owner();
                    UltimateSkyblock.LOGGER.error("Queued job of {} failed", job.owner().getSimpleName(), e);
                }
            }
            // Charged after the run whether or not it threw.
            spent += job.cost();
            ran++;
        }
        // With one failure the stack above says it all; the count is added only from the second.
        if (failed > 1) {
            UltimateSkyblock.LOGGER.error("{} queued jobs failed this tick (the first, of {}, is logged above)",
                    failed, firstFailed.getSimpleName());
        }
        return ran;
    }

    static String label(Class<?> owner) {
        // Labels are cached per class so each job's timer name is built once.
        return LABELS.computeIfAbsent(owner, o -> "workqueue.job." + o.getSimpleName());
    }

    private static final Map<Class<?>, String> LABELS = new ConcurrentHashMap<>();

    public int pending() {
        return jobs.size();
    }

    // ---- registered instance ------------------------------------------------------------

    private static WorkQueue instance;
    private static boolean registered;

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // A new queue per server start drops jobs left from a previous server.
        ServerLifecycleEvents.SERVER_STARTING.register(s ->
                instance = new WorkQueue(SkyblockConfig.get().workQueueMaxPending));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> instance = null);
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            WorkQueue queue = instance;
            // delayed jobs that are due move into the live queue before it runs; what the
            // budget does not reach waits for the next tick
            if (queue != null && queue.delayed() > 0) {
                // Released by overworld game time, the clock submitLater uses to compute due
                // ticks.
                queue.releaseDue(s.overworld().getGameTime());
            }
            if (queue != null && queue.pending() > 0) {
                try (Perf.Timer ignored = Perf.time("workqueue.run")) {
                    queue.run(SkyblockConfig.get().workQueueBudgetMicros);
                }
            }
        });
    }

    /** Queues work on the registered instance; false when no server runs or the queue is full. */
    public static boolean submit(Class<?> owner, int costMicros, Runnable job) {
        WorkQueue queue = instance;
        return queue != null && queue.add(owner, costMicros, job);
    }

    /** Delayed work on the registered instance; false when no server runs or the queue is full. */
    public static boolean submitLater(MinecraftServer minecraft, Class<?> owner, int costMicros,
                                      int delayTicks, Runnable job) {
        WorkQueue queue = instance;
        return queue != null && queue.addLater(owner, costMicros,
                minecraft.overworld().getGameTime() + delayTicks, job);
    }

    /**
     * Runs the entire queue now, including delayed jobs that are due. For the game tests only.
     */
    public static int flushNow(MinecraftServer minecraft) {
        // Outside development this throws rather than draining, so production ticks keep the
        // budget.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()) {
            throw new IllegalStateException("WorkQueue.flushNow is for the game tests");
        }
        WorkQueue queue = instance;
        if (queue == null) {
            return 0;
        }
        queue.releaseDue(minecraft.overworld().getGameTime());
        // MAX_VALUE budget drains all live jobs; delayed jobs not yet due stay queued.
        return queue.run(Integer.MAX_VALUE);
    }

    public static int pendingOnServer() {
        WorkQueue queue = instance;
        return queue == null ? 0 : queue.pending();
    }
}
