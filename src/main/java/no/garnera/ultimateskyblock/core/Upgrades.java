package no.garnera.ultimateskyblock.core;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.run.SaveCopy;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The upgrade registry. Steps are registered in code and run once per world; a step runs
 * again until it returns DONE.
 * <p>
 * The ordering rules are in {@link UpgradeRules}; only the orchestration is here. A pass runs
 * at server start and, while a step waits, again after a chunk load or a poll interval. A
 * <em>failed</em> step does not run again before the next server start; a <em>waiting</em>
 * step runs again at the next pass.
 */
public final class Upgrades {
    /** Version recorded with each registered step. */
    private static final String VERSION = "4.1.0";

    /** Minimum ticks between two passes while a step waits. */
    static final int RETRY_MIN_TICKS = 20;
    /** Ticks after which a waiting step runs again even without a chunk load. */
    static final int RETRY_POLL_TICKS = 100;

    public enum Result {DONE, WAIT, FAIL}

    @FunctionalInterface
    public interface Step {
        Result run(MinecraftServer server);
    }

    private static final Map<String, UpgradeRules.Def> DEFS = new LinkedHashMap<>();
    private static final Map<String, Step> STEPS = new HashMap<>();
    private static final Map<String, String> OUTCOME = new HashMap<>();
    private static final Set<String> FAILED_THIS_SESSION = new HashSet<>();
    private static final Map<String, Integer> WAITS = new HashMap<>();
    /** A step that has waited this often in a row is logged as a warning. */
    static final int WAIT_WARN = 30;

    private static boolean registered;
    private static boolean waiting;
    private static boolean chunkLoaded;
    private static long lastPass;

    private Upgrades() {
    }

    /** Registers a step. The ids must be unique across all features. */
    public static void step(String id, String section, int order, Step step) {
        if (DEFS.containsKey(id)) {
            throw new IllegalStateException("upgrade step " + id + " is registered twice");
        }
        DEFS.put(id, new UpgradeRules.Def(id, section, order, VERSION));
        STEPS.put(id, step);
    }

    /** True when the step already ran. */
    public static boolean done(MinecraftServer server, String id) {
        return UpgradeState.peek(server).doneIds().contains(id);
    }

    /** How the step's last run this session ended, or null when it has not run. */
    public static String outcome(String id) {
        return OUTCOME.get(id);
    }

    /** The registered ids in order. */
    public static List<String> registeredIds() {
        // An empty done set and birth version list every registered step in rule order, not in
        // registration order.
        return UpgradeRules.due(DEFS.values(), Set.of(), "").stream().map(UpgradeRules.Def::id).toList();
    }

    /** Removes a registered step again. */
    public static void forget(String id) {
        DEFS.remove(id);
        STEPS.remove(id);
        // WAITS keeps its count for a forgotten id until the next server start.
        OUTCOME.remove(id);
        FAILED_THIS_SESSION.remove(id);
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // every server start is a fresh session
            OUTCOME.clear();
            FAILED_THIS_SESSION.clear();
            WAITS.clear();
            lastPass = 0L;
            chunkLoaded = false;
            waiting = false;
            run(server);
        });
        // a stopped server leaves no pending pass behind
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            waiting = false;
            chunkLoaded = false;
        });
        // a waiting step runs again after a chunk load, or after the poll interval at the latest
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> {
            if (waiting) {
                chunkLoaded = true;
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!waiting) {
                return;
            }
            long now = server.getTickCount();
            long since = now - lastPass;
            // at most every RETRY_MIN_TICKS, so a burst of chunk loads triggers one pass
            if (since >= RETRY_MIN_TICKS && (chunkLoaded || since >= RETRY_POLL_TICKS)) {
                try (Perf.Timer ignored = Perf.time("upgrades.tick")) {
                    chunkLoaded = false;
                    // lastPass is set only by tick-driven passes; the pass at start leaves it 0,
                    // so the first retry can come 20 ticks after tick 0.
                    lastPass = now;
                    run(server);
                }
            }
        });
    }

    /**
     * The may-run rule: a world written by a newer schema is run by no step. With the save
     * guard on, the world must also be at the current schema and either know the version it
     * was born in or have a finished pre-4.1 copy.
     */
    public static boolean mayRun(int schema, int current, boolean guardOn, String born, boolean preCopyDone) {
        if (Schema.newer(schema, current)) {
            return false;
        }
        // With the guard on, a world at an older schema never runs steps, even with a known birth
        // version or a finished copy.
        return !guardOn || (schema >= current && (!born.isEmpty() || preCopyDone));
    }

    /**
     * One pass over the queue: run the due steps in order, skipping those that failed this
     * session. A WAIT step only blocks its own section — steps of a different section still run.
     */
    public static void run(MinecraftServer server) {
        // Cleared first, so the tick handler stops retrying unless some step waits again in this
        // pass.
        waiting = false;
        if (DEFS.isEmpty() || !SkyblockState.isSkyblock(server)) {
            return;
        }
        SkyblockState state = SkyblockState.peek(server);
        UpgradeState saved = UpgradeState.peek(server);
        // marker of a finished pre-4.1 copy of the world
        boolean copied = Files.exists(server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("ultimateskyblock").resolve(SaveCopy.FOLDER_41).resolve(SaveCopy.MARKER));
        // The schema passed as current is 3, not UpgradeState.SCHEMA; the world's state and the
        // upgrade file are versioned separately.
        if (saved.readOnly()
                || !mayRun(state.schema(), 3, SkyblockConfig.get().saveGuardEnabled,
                state.born(), copied)) {
            return;
        }
        // Due steps come back ordered by UpgradeRules; a WAIT blocks only later steps of the same
        // section, so earlier results in the pass stand.
        List<UpgradeRules.Def> due = new ArrayList<>(UpgradeRules.due(DEFS.values(), saved.doneIds(), state.born()));
        Set<String> blocked = new HashSet<>();
        for (UpgradeRules.Def def : due) {
            // A step that failed this session is skipped until the next server start, which clears
            // FAILED_THIS_SESSION.
            if (blocked.contains(def.section()) || FAILED_THIS_SESSION.contains(def.id())) {
                continue;
            }
            Result result = runOne(server, def);
            if (result == Result.WAIT) {
                blocked.add(def.section());
                waiting = true;
            }
        }
    }

    private static Result runOne(MinecraftServer server, UpgradeRules.Def def) {
        Result[] out = {Result.FAIL};
        try (Perf.Timer ignored = Perf.time("upgrade.step")) {
            // out starts as FAIL, so a step that throws inside the guard, or returns null, counts
            // as failed.
            Features.guard("upgrades", () -> out[0] = STEPS.get(def.id()).run(server));
        }
        Result result = out[0] == null ? Result.FAIL : out[0];
        // only a change of outcome is a report — a step that keeps waiting has nothing new
        // to say
        String word = result.name().toLowerCase(Locale.ROOT);
        // Compared before the put, so only a changed outcome is noted in telemetry; a run of WAITs
        // reports once.
        boolean again = word.equals(OUTCOME.get(def.id()));
        OUTCOME.put(def.id(), word);
        switch (result) {
            case DONE -> {
                WAITS.remove(def.id());
                // Only DONE and FAIL write the saved file; WAIT leaves it untouched.
                UpgradeState.get(server).markDone(def.id());
            }
            case WAIT -> {
                // a step that has waited WAIT_WARN times in a row is warned about once, but
                // keeps waiting
                if (WAITS.merge(def.id(), 1, Integer::sum) == WAIT_WARN) {
                    UltimateSkyblock.LOGGER.warn("Upgrade step {} has waited {} times in a row;"
                            + " it keeps waiting (it ends at the latest at the next start)",
                            def.id(), WAIT_WARN);
                }
            }
            case FAIL -> {
                WAITS.remove(def.id());
                FAILED_THIS_SESSION.add(def.id());
                UpgradeState.get(server).markFail(def.id());
                UltimateSkyblock.LOGGER.error("Upgrade step {} failed; it runs again at the next start", def.id());
            }
        }
        if (!again) {
            Telemetry.note(server, "upgrade_step", def.id() + ":" + word, null);
        }
        return result;
    }
}
