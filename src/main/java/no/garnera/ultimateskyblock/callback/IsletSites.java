package no.garnera.ultimateskyblock.callback;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.BitRandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.jspecify.annotations.Nullable;

/**
 * Every islet the server knows of, recorded from the structure starts of loaded chunks and from surveys of
 * grid cells that are not generated yet.
 */
public class IsletSites extends LazyData {
    /**
     * The saved form is the IsletSitesData record itself.
     */
    public static final Codec<IsletSites> CODEC = IsletSitesData.CODEC.xmap(IsletSites::new, IsletSites::data);
    public static final SavedDataType<IsletSites> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "islet_sites"),
            IsletSites::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private static final TagKey<Structure> ISLETS = TagKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "islets"));
    /** Dimension id to the server tick it was last surveyed at. Not saved. */
    private static final Map<String, Integer> SURVEYED = new HashMap<>();
    private static final int JOB_MICROS = 2_000;
    /** Number of survey jobs still queued. */
    private static int pending;
    /** Replaced by a rebuilt record on every change. */
    private IsletSitesData data;
    private boolean warned;
    /** Time one presence step may spend before it requeues itself. */
    private static final long PRESENCE_BUDGET_NANOS = 800_000L;

    public IsletSites() {
        this(IsletSitesData.empty());
    }

    private IsletSites(IsletSitesData loaded) {
        data = loaded;
    }

    public static void register() {
        // Every chunk load is routed through the islet_scenes feature guard.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> Features.guard(
                "islet_scenes", () -> chunkLoaded(level, chunk)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SURVEYED.clear();
            pending = 0;
        });
    }

    /** Resets the survey bookkeeping. */
    public static void clear() {
        SURVEYED.clear();
        pending = 0;
    }

    private static boolean active(ServerLevel level) {
        return SkyblockConfig.get().isletScenesEnabled && Features.flag("islet_scenes")
                && SkyblockState.isSkyblock(level.getServer());
    }

    /** Records the islet starts a loaded chunk already carries from generation. */
    public static void chunkLoaded(ServerLevel level, ChunkAccess chunk) {
        // The cheap emptiness check runs before the config and state lookups in active.
        if (chunk.getAllStarts().isEmpty() || !active(level)) {
            return;
        }
        try (var timer = Perf.time("islets.signal")) {
            for (StructureStart start : chunk.getAllStarts().values()) {
                record(level, start);
            }
        }
    }

    /** @return true if the site table was changed. */
    public static boolean record(ServerLevel level, StructureStart start) {
        // Only valid starts of the islet structure type, with a registry key, are recorded.
        if (!start.isValid() || start.getStructure().type() != IsletStructure.TYPE || !active(level)) {
            return false;
        }
        String kind = kindOf(level, start.getStructure());
        if (kind == null) {
            return false;
        }
        BoundingBox box = start.getBoundingBox();
        BlockPos centre = box.getCenter();
        return put(level.getServer(), new IsletSitesData.Site(
                IsletSiteRules.id(level.dimension().identifier().toString(), start.getChunkPos().x(),
                        start.getChunkPos().z()),
                kind, centre.getX(), centre.getY(), centre.getZ(), Optional.of(box), false));
    }

    static @Nullable String kindOf(ServerLevel level, Structure structure) {
        Identifier key = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        // Takes the path after its last slash, so "islets/mossy" gives "mossy". A path without a
        // slash is used whole.
        return key == null ? null : key.getPath().substring(key.getPath().lastIndexOf('/') + 1);
    }

    private static IsletSiteRules.Site rulesSite(IsletSitesData.Site site) {
        return new IsletSiteRules.Site(site.id(), site.kind(), site.x(), site.y(), site.z(), site.estimated());
    }

    private static boolean put(MinecraftServer server, IsletSitesData.Site site) {
        IsletSitesData.Site existing = null;
        // If the table holds several sites with this id, the last one found is compared.
        for (IsletSitesData.Site known : peek(server).data().sites()) {
            if (known.id().equals(site.id())) {
                existing = known;
            }
        }
        // Nothing is written when merging would keep the existing site, and the new site is either
        // an estimate or identical to it. This avoids a dirty save for a repeat.
        if (existing != null && (IsletSiteRules.merge(List.of(rulesSite(existing)), rulesSite(site))
                .equals(List.of(rulesSite(existing)))) && (
                site.estimated() || existing.equals(site))) {
            return false;
        }
        get(server).update(b -> b.site(site));
        return true;
    }

    /** Queues a check of every islet grid cell within the radius; returns the number of jobs queued. */
    public static int survey(ServerLevel level, BlockPos from, int radiusChunks) {
        if (!active(level)) {
            return 0;
        }
        String dimension = level.dimension().identifier().toString();
        int now = level.getServer().getTickCount();
        Integer last = SURVEYED.get(dimension);
        // Surveys are throttled per dimension. A second request within isletSurveyTicks of the
        // last one queues nothing.
        if (last != null && now - last < SkyblockConfig.get().isletSurveyTicks) {
            return 0;
        }
        // The tick is stored before any jobs are queued, so a survey that queues nothing still
        // starts the throttle window.
        SURVEYED.put(dimension, now);
        int queued = 0;
        try (var timer = Perf.time("islets.survey")) {
            ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
            ChunkPos centre = ChunkPos.containing(from);
            for (Holder<StructureSet> holder : state.possibleStructureSets()) {
                StructureSet set = holder.value();
                if (!(set.placement() instanceof RandomSpreadStructurePlacement spread)
                        || set.structures().stream().noneMatch(entry -> entry.structure().is(ISLETS))) {
                    continue;
                }
                int spacing = spread.spacing();
                // floor-dividing the search window (not chunk distance) walks exactly the candidate cells near it.
                for (int rx = Math.floorDiv(centre.x() - radiusChunks, spacing);
                     rx <= Math.floorDiv(centre.x() + radiusChunks, spacing); rx++) {
                    for (int rz = Math.floorDiv(centre.z() - radiusChunks, spacing);
                         rz <= Math.floorDiv(centre.z() + radiusChunks, spacing); rz++) {
                        ChunkPos at = spread.getPotentialStructureChunk(state.getLevelSeed(), rx * spacing, rz * spacing);
                        if (Math.abs(at.x() - centre.x()) > radiusChunks
                                || Math.abs(at.z() - centre.z()) > radiusChunks) {
                            continue; // the cell's candidate chunk can fall outside the requested square
                        }
                        if (WorkQueue.submit(IsletSites.class, JOB_MICROS,
                                () -> job(level, state, set, spread, at))) {
                            queued++;
                            // The counter is only raised for jobs the queue accepted.
                            pending++;
                        }
                    }
                }
            }
        }
        return queued;
    }

    private static void job(ServerLevel level, ChunkGeneratorStructureState state, StructureSet set,
                            RandomSpreadStructurePlacement spread, ChunkPos at) {
        // This balances the increment made when this job was queued in survey.
        pending = Math.max(0, pending - 1);
        if (!active(level)) {
            return; // a queued survey whose world or feature is gone retires quietly
        }
        ChunkAccess loaded = level.getChunkSource().getChunkNow(at.x(), at.z());
        if (loaded != null) {
            // the chunk is already here: its starts only need to be recorded.
            try (var timer = Perf.time("islets.survey")) {
                candidate(level, state, set, spread, at);
            }
            return;
        }
        // a chunk that is not loaded has its structure presence read in budgeted steps.
        step(level, state, set, spread, at, new Presence(set.structures().size()));
    }

    /** Reads presence within a time budget and requeues itself until the read is complete. */
    private static void step(ServerLevel level, ChunkGeneratorStructureState state, StructureSet set,
                             RandomSpreadStructurePlacement spread, ChunkPos at, Presence presence) {
        if (!active(level)) {
            return;
        }
        try (var timer = Perf.time("islets.survey")) {
            presence.read(level, set, spread, at, PRESENCE_BUDGET_NANOS);
            if (presence.done()) {
                decide(level, state, set, spread, at, presence);
                return;
            }
        }
        // The counter is raised before submitting and lowered again if the queue refuses, so a
        // refused job is never counted.
        pending++;
        if (!WorkQueue.submit(IsletSites.class, JOB_MICROS, () -> {
            pending = Math.max(0, pending - 1);
            step(level, state, set, spread, at, presence);
        })) {
            pending = Math.max(0, pending - 1);
            // The queue refused the job, so the read is finished here.
            try (var timer = Perf.time("islets.survey")) {
                // Without a queue slot, the rest of the read has no time budget and runs in this
                // call.
                presence.read(level, set, spread, at, Long.MAX_VALUE);
                decide(level, state, set, spread, at, presence);
            }
        }
    }

    /**
     * Decide whether this grid cell holds an islet; report whether anything was recorded. The presence read is
     * done in one go.
     */
    private static boolean candidate(ServerLevel level, ChunkGeneratorStructureState state, StructureSet set,
                                     RandomSpreadStructurePlacement spread, ChunkPos at) {
        ChunkAccess loaded = level.getChunkSource().getChunkNow(at.x(), at.z());
        if (loaded != null) {
            // A generated chunk either has the start or has definitively recorded none.
            boolean any = false;
            for (StructureStart start : loaded.getAllStarts().values()) {
                // The |= operator records every start, not just the first one that changes the
                // table.
                any |= record(level, start);
            }
            return any;
        }
        Presence presence = new Presence(set.structures().size());
        presence.read(level, set, spread, at, Long.MAX_VALUE);
        return decide(level, state, set, spread, at, presence);
    }

    /** Presence result per set entry, read resumably in entry order; a found start ends the read. */
    private static final class Presence {
        final StructureCheckResult[] results;
        int next;

        Presence(int entries) {
            // Results stay null for entries that were never read, including every entry after a
            // found start.
            results = new StructureCheckResult[entries];
        }

        boolean done() {
            return next >= results.length;
        }

        void read(ServerLevel level, StructureSet set, RandomSpreadStructurePlacement spread, ChunkPos at,
                  long budgetNanos) {
            long start = System.nanoTime();
            while (!done()) {
                // At least one check runs on each call, even when the budget is already used up.
                // This lets a read with a zero budget still make progress.
                results[next] = level.structureManager().checkStructurePresence(at,
                        set.structures().get(next).structure().value(), spread, false);
                // A present start moves next past the end, which ends the read.
                next = results[next] == StructureCheckResult.START_PRESENT ? results.length : next + 1;
                if (System.nanoTime() - start >= budgetNanos) {
                    return;
                }
            }
        }
    }

    private static boolean decide(ServerLevel level, ChunkGeneratorStructureState state, StructureSet set,
                                  RandomSpreadStructurePlacement spread, ChunkPos at, Presence presence) {
        List<StructureSet.StructureSelectionEntry> entries = set.structures();
        for (int i = 0; i < entries.size(); i++) {
            // A start that is already present settles the cell without replaying the pick.
            if (presence.results[i] == StructureCheckResult.START_PRESENT) {
                return estimate(level, entries.get(i), at);
            }
        }
        // A cell whose candidate chunk is not a structure chunk holds nothing from this set.
        if (!spread.isStructureChunk(state, at.x(), at.z())) {
            return false;
        }
        // The source is reseeded from the level seed and the chunk on the next line, so its
        // starting seed plays no part in the draw.
        WorldgenRandom pick = new WorldgenRandom(new LegacyRandomSource(0L));
        pick.setLargeFeatureSeed(state.getLevelSeed(), at.x(), at.z());
        Optional<StructureSet.StructureSelectionEntry> chosen = IsletSiteRules.replay(entries,
                StructureSet.StructureSelectionEntry::weight, ((BitRandomSource) pick)::nextInt,
                entry -> presence.results[entries.indexOf(entry)] != StructureCheckResult.START_NOT_PRESENT
                        && startChance(entry.structure().value(), state.getLevelSeed(), at));
        return chosen.isPresent() && estimate(level, chosen.get(), at);
    }

    /** Other structures pass on the grid placement alone; an islet also repeats its own start-chance roll. */
    private static boolean startChance(Structure structure, long seed, ChunkPos at) {
        if (structure instanceof IsletStructure islet) {
            // This is a fresh source seeded the same way as the pick in decide, so the roll starts
            // from that seed and not from where the pick left off.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, at.x(), at.z());
            return random.nextFloat() < islet.chance();
        }
        return true;
    }

    /** Starts a height estimate for the chosen islet; false if the entry is not an islet. */
    private static boolean estimate(ServerLevel level, StructureSet.StructureSelectionEntry entry, ChunkPos at) {
        String kind = kindOf(level, entry.structure().value());
        if (kind == null || !(entry.structure().value() instanceof IsletStructure islet)) {
            return false;
        }
        // The height estimate runs off the server thread. settle polls it until it finishes.
        CompletableFuture<Integer> top = CompletableFuture.supplyAsync(
                () -> islet.estimatedTop(level.getChunkSource().getGenerator(), level,
                        level.getChunkSource().randomState(), at),
                Util.backgroundExecutor());
        // The flag is true here because this first call was not queued, so it must not lower the
        // counter.
        settle(level, kind, at, top, true);
        return true;
    }

    private static void settle(ServerLevel level, String kind, ChunkPos at,
                               CompletableFuture<Integer> top, boolean submitted) {
        if (!submitted) {
            // A call made from the queue balances the increment made when it was submitted.
            pending = Math.max(0, pending - 1);
        }
        if (!active(level)) {
            return; // a query that reaches its level after teardown retires before publication
        }
        if (!top.isDone()) {
            // The estimate is still running; check again from the work queue.
            pending++;
            if (WorkQueue.submit(IsletSites.class, JOB_MICROS, () -> settle(level, kind, at, top, false))) {
                return;
            }
            // The queue refused the job, so join below waits for the estimate on this thread.
            pending = Math.max(0, pending - 1);
        }
        int y;
        try {
            y = top.join();
        } catch (RuntimeException ex) {
            // A failed estimate is dropped; the chunk records its start when it loads.
            return;
        }
        try (var timer = Perf.time("islets.survey")) {
            // Estimated sites sit at the middle of the chunk and carry no box.
            put(level.getServer(), new IsletSitesData.Site(IsletSiteRules.id(
                            level.dimension().identifier().toString(), at.x(), at.z()), kind,
                    at.getMiddleBlockX(), y, at.getMiddleBlockZ(), Optional.empty(), true));
        }
    }

    /** Ring of a position, measured from the home island, or from the origin when there is none. */
    public static int ringAt(MinecraftServer server, int x, int z) {
        // With no home island, distances are measured from 0, 0.
        BlockPos home = SkyblockState.peek(server).island();
        return IsletSiteRules.ring(Math.hypot(x - (home == null ? 0 : home.getX()),
                z - (home == null ? 0 : home.getZ())), SkyblockConfig.get().isletRings);
    }

    /** Read-only: every recorded islet in this level's dimension. */
    public static List<IsletRef> all(ServerLevel level) {
        // The trailing colon stops one dimension from matching another whose id only starts with
        // it.
        String dimension = level.dimension().identifier().toString() + ":";
        List<IsletRef> out = new ArrayList<>();
        for (IsletSitesData.Site site : peek(level.getServer()).data().sites()) {
            if (site.id().startsWith(dimension)) {
                out.add(ref(level.getServer(), site));
            }
        }
        return out;
    }

    public static List<IsletSiteRules.Site> rulesSites(ServerLevel level) {
        String dimension = level.dimension().identifier().toString() + ":";
        List<IsletSiteRules.Site> out = new ArrayList<>();
        for (IsletSitesData.Site site : peek(level.getServer()).data().sites()) {
            if (site.id().startsWith(dimension)) {
                out.add(rulesSite(site));
            }
        }
        return out;
    }

    static IsletRef ref(MinecraftServer server, IsletSitesData.Site site) {
        BoundingBox box = site.box().orElseGet(() ->
                new BoundingBox(site.x() - 8, site.y(), site.z() - 8, site.x() + 7, site.y(), site.z() + 7));
        return new IsletRef(site.id(), site.kind(), Bands.bandOf(site.kind()), ringAt(server, site.x(), site.z()), box);
    }

    /** Number of survey jobs still queued. */
    public static int surveyPending() {
        return pending;
    }

    /**
     * The id is stored as given, with no check that such a site exists.
     */
    public static void first(MinecraftServer server, String id) {
        get(server).update(b -> b.first(id));
    }

    public static IsletSites get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static IsletSites peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    /** The restored sites. Shared until an update copies it. */
    public IsletSitesData data() {
        return data;
    }

    /** Apply a change and mark the state dirty. Data saved by a later version is left unchanged, with a one-time warning. */
    public void update(Consumer<IsletSitesData.Builder> change) {
        if (data.newer()) {
            if (!warned) {
                warned = true;
                UltimateSkyblock.LOGGER.warn("{} was saved by a later version of the mod; it is read but not changed (TECH-SAVE-009)",
                        "islet_sites");
            }
            return;
        }
        // The builder works on copies, and the record is swapped only after the change has run. A
        // change that throws leaves the data as it was.
        IsletSitesData.Builder builder = data.toBuilder();
        change.accept(builder);
        data = builder.build();
        setDirty();
    }
}
