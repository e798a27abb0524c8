package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Prepares the maps the Rug cards lay, a little per server tick, so that a trade
 * never waits on a structure search.
 *
 * <p>A {@link MapSearch} finds a card's target and a {@link MapPreview} reads the
 * map's colours; both run from the tick within a time budget, and the server start
 * spends a few seconds warming the known cards. A card whose map is not ready is
 * laid without it and marked pending.
 *
 * <p>A target that was not found is remembered, and such a card is laid without a map.
 */
public final class MapCards {
    public static final String LABEL = "maps.prepare";
    /** Time budget of one tick's call. */
    static final long STEP_NANOS = 1_000_000L;
    /** A tick's call longer than this is logged. */
    static final long SLOW_NANOS = 5_000_000L;
    /** How long the server start may spend preparing. */
    static final long START_NANOS = 5_000_000_000L;
    /** How long the server start waits on a waiting preview. */
    static final long START_WAIT_NANOS = 2_000_000_000L;

    /**
     * Origins are grouped into 128-block cells, so x 0 to 127 share one target key and one search.
     */
    private static final int CELL_SHIFT = 7;
    private static final String RARE = "rare";

    private record Ask(HolderSet<Structure> destination, byte zoom, int radius) {
    }

    private static final class Prep {
        private final String key;
        private final ServerLevel level;
        private final byte zoom;
        private @Nullable MapSearch search;
        private @Nullable MapPreview preview;
        private @Nullable String previewKey;
        /** For the slow-call report: what the last call was doing. */
        String stage = "";
        private boolean read;

        Prep(final String key, final ServerLevel level, final byte zoom, final MapSearch search) {
            this.key = key;
            this.level = level;
            this.zoom = zoom;
            this.search = search;
        }

        /** Resumes from a found target whose preview is missing. */
        Prep(final String key, final ServerLevel level, final byte zoom, final MapItemSavedData probe) {
            this.key = key;
            this.level = level;
            this.zoom = zoom;
            this.previewKey = MapCards.previewKey(level.dimension(), probe.centerX, probe.centerZ, zoom);
            this.preview = new MapPreview(level, probe.centerX, probe.centerZ, zoom);
        }

        /** Whether the preview is waiting. */
        boolean waiting() {
            return this.preview != null && this.preview.waiting();
        }

        /** Does one step of the work; true when the card's map is done. */
        boolean advance(final long budget) {
            final MapCardsState state = MapCardsState.get(this.level.getServer());
            if (this.search != null) {
                final int madeBefore = this.search.made();
                final boolean stepped = this.search.step(budget);
                this.stage = "search: " + this.search.candidates() + " candidates, "
                        + (this.search.made() - madeBefore) + " chunks made in the call";
                if (!stepped) return false;
                final BlockPos target = this.search.result();
                this.search = null;
                // A target that was not found is saved too, so later lays give NONE and never
                // search again.
                state.putTarget(this.key, target == null
                        ? new MapCardsState.Target(false, 0, 0, 0)
                        : new MapCardsState.Target(true, target.getX(), target.getY(), target.getZ()));
                if (target == null) return true;
                final MapItemSavedData probe = MapItemSavedData.createFresh(target.getX(), target.getZ(),
                        this.zoom, true, true, this.level.dimension());
                this.previewKey = MapCards.previewKey(this.level.dimension(), probe.centerX, probe.centerZ, this.zoom);
                // Another card whose map shares the same centre and zoom may already have saved
                // these colours, so no preview is started.
                if (state.preview(this.previewKey) != null) return true;
                this.preview = new MapPreview(this.level, probe.centerX, probe.centerZ, this.zoom);
                return false;
            }
            // The read finishes in one call and the colours are stored in the next, so one call
            // never does both.
            if (this.preview != null && !this.read) {
                this.read = this.preview.step(budget);
                this.stage = "preview: slowest batch from cell " + this.preview.slowCell() + " took "
                        + this.preview.slowNanos() / 1000 + " us, its chunk "
                        + (this.preview.slowLoaded() ? "was loaded" : "was not loaded before");
                return false;
            }
            if (this.preview != null) {
                this.stage = "finish: colours";
                state.putPreview(this.previewKey, this.preview.colours());
                this.preview = null;
                return true;
            }
            return true;
        }
    }

    /**
     * Insertion-ordered: the tick and the start always work on the oldest card first.
     */
    private static final Map<String, Prep> PENDING = new LinkedHashMap<>();
    /**
     * Keys that threw; they are laid without a map until the server stops and clears this set.
     */
    private static final Set<String> FAILED = new HashSet<>();
    private static final Map<String, Ask> ASKS = new LinkedHashMap<>();
    /** Depth of the nested laying calls. */
    private static int laying;
    private static boolean pending;
    /** The card being laid by the start's dry run; what it asks for is remembered for warming. */
    private static @Nullable String card;
    /** What the preparation at the server start took. */
    private static long startNanos;

    private MapCards() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(MapCards::tick);
        ServerLifecycleEvents.SERVER_STARTED.register(MapCards::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Cancel the previews and stop their workers before forgetting the work.
            PENDING.values().forEach(p -> {
                if (p.preview != null) p.preview.cancel();
            });
            MapPreview.shutdown();
            PENDING.clear();
            FAILED.clear();
            ASKS.clear();
        });
    }

    /**
     * Runs a card lay, noting whether a map in it was still pending.
     */
    static <T> T laying(final Supplier<T> lay) {
        // Only the outermost lay resets the flag, so a nested lay's pending map is still seen when
        // it returns.
        if (laying == 0) pending = false;
        laying++;
        try {
            return lay.get();
        } finally {
            laying--;
        }
    }

    public static boolean laying() {
        return laying > 0;
    }

    static boolean pending() {
        return pending;
    }

    /**
     * The card's outcome by its target and whether its preview is there: no target or
     * no preview yet is pending, a target that was not found is final.
     */
    static Outcome outcome(final MapCardsState.@Nullable Target target, final boolean preview) {
        if (target == null) return Outcome.PENDING;
        if (!target.found()) return Outcome.NONE;
        return preview ? Outcome.MAP : Outcome.PENDING;
    }

    /** What {@link #lay} can do with a card. */
    enum Outcome {
        /** The map is laid. */
        MAP,
        /** No such structure was found: the card is laid without a map. */
        NONE,
        /** The search or the preview is still to be done: the card is laid without a map for now. */
        PENDING
    }

    /**
     * Lays the destination's map onto the stack when it is ready, otherwise returns the
     * stack as is; returns null when the saved state comes from a newer schema.
     */
    public static @Nullable ItemStack lay(final ServerLevel level, final ItemStack stack,
                                          final HolderSet<Structure> destination, final Holder<MapDecorationType> decoration,
                                          final byte zoom, final int radius, final BlockPos origin) {
        // Remember what the card asks for, so that it can be warmed.
        if (card != null) ASKS.putIfAbsent(card, new Ask(destination, zoom, radius));
        final MapCardsState state = MapCardsState.get(level.getServer());
        // A state saved by a newer build is left alone.
        if (state.newer()) return null;
        final String key = targetKey(level.dimension(), destination, radius, origin);
        final MapCardsState.Target target = state.target(key);
        final MapItemSavedData probe = target != null && target.found()
                ? MapItemSavedData.createFresh(target.x(), target.z(), zoom, true, true, level.dimension()) : null;
        final byte[] colours = probe == null ? null : state.preview(previewKey(level.dimension(), probe.centerX, probe.centerZ, zoom));
        switch (outcome(target, colours != null)) {
            case NONE:
                return stack;
            case PENDING:
                // A card that failed this session is laid without a map and does not mark the lay
                // pending.
                if (FAILED.contains(key)) return stack;
                pending = true;
                // Without a found target a search is queued; with one, only the preview is missing
                // and a resume Prep is queued.
                if (probe == null) ask(level, key, destination, zoom, radius, origin);
                else PENDING.putIfAbsent(key, new Prep(key, level, zoom, probe));
                return stack;
            default: {
                MapItem.applyNewSavedData(level, stack, target.x(), target.z(), zoom, true, true);
                final MapItemSavedData data = MapItem.getSavedData(stack, level);
                if (data != null) {
                    // Copies at most the shorter array's length, so a saved preview of another
                    // size cannot overflow the map data.
                    System.arraycopy(colours, 0, data.colors, 0, Math.min(colours.length, data.colors.length));
                    data.setDirty();
                }
                MapItemSavedData.addTargetDecoration(stack, new BlockPos(target.x(), target.y(), target.z()), "+", decoration);
                return stack;
            }
        }
    }

    /** Whether no maps are being prepared. */
    public static boolean idle() {
        return PENDING.isEmpty();
    }

    /**
     * Queues a search for every remembered card ask around the given place whose
     * target is not known yet; the tick then prepares them.
     */
    public static void warm(final ServerLevel level, final BlockPos at) {
        // Only skyblock overworlds are warmed; the asks were learned there.
        if (!SkyblockState.isSkyblock(level.getServer()) || level.dimension() != Level.OVERWORLD) return;
        for (final Ask ask : ASKS.values()) {
            final String key = targetKey(level.dimension(), ask.destination(), ask.radius(), at);
            // A known target, found or not, is not searched again.
            if (MapCardsState.get(level.getServer()).target(key) != null) continue;
            ask(level, key, ask.destination(), ask.zoom(), ask.radius(), at);
        }
    }

    private static void ask(final ServerLevel level, final String key, final HolderSet<Structure> destination, final byte zoom, final int radius, final BlockPos at) {
        // Keeps an in-progress Prep rather than restarting it.
        if (PENDING.containsKey(key)) return;
        PENDING.put(key, new Prep(key, level, zoom, new MapSearch(level, destination, at, radius)));
    }

    /**
     * Lays the rare cards once on a probe trader, so that what each card asks for is known.
     */
    private static void learn(final ServerLevel level, final BlockPos at) {
        // The probe trader is created but never added to the level; it only serves for laying the
        // offers.
        final WanderingTrader probe = EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.COMMAND);
        if (probe == null) return;
        probe.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        for (final String id : Trades.ids(level, RARE)) {
            card = id;
            try {
                laying(() -> Trades.offer(probe, level, id));
            } catch (final RuntimeException e) {
                UltimateSkyblock.LOGGER.warn("Laying the Rug card {} dry failed", id, e);
            } finally {
                card = null;
            }
        }
    }

    private static void start(final MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return;
        final long begin = java.lang.System.nanoTime();
        try {
            final ServerLevel level = server.overworld();
            // Look up a distant biome once before the searches start.
            level.getBiome(new BlockPos(1_000_000, level.getSeaLevel(), 1_000_000));
            final List<BlockPos> places = places(server);
            // Learning uses the first place, which always exists: post, island or spawn.
            learn(level, places.getFirst());
            for (final BlockPos at : places) warm(level, at);
            long waitedFrom = 0L;
            long left;
            // Spend at most START_NANOS, and stop once a preview has been waiting longer
            // than START_WAIT_NANOS.
            while (!PENDING.isEmpty() && (left = START_NANOS - (java.lang.System.nanoTime() - begin)) > 0L) {
                final Prep next = PENDING.values().iterator().next();
                advance(next, left);
                if (next.waiting()) {
                    if (waitedFrom == 0L) waitedFrom = java.lang.System.nanoTime();
                    if (java.lang.System.nanoTime() - waitedFrom > START_WAIT_NANOS) break;
                    try {
                        // Sleeps while a preview waits, so the start does not spin on it.
                        Thread.sleep(1L);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (final RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("Preparing the map cards at the start failed", e);
            // What is left is prepared by the tick.
        }
        // Recorded even on failure, for startMillis.
        startNanos = java.lang.System.nanoTime() - begin;
    }

    /** One step of a card's preparation; a card that fails is dropped until the world opens again. */
    private static void advance(final Prep prep, final long budget) {
        try {
            // A finished card leaves the queue; an unfinished one stays at its head for the next
            // call.
            if (prep.advance(budget)) PENDING.remove(prep.key);
        } catch (final RuntimeException e) {
            // One card that cannot be prepared must not hold up the ones behind it.
            PENDING.remove(prep.key);
            if (FAILED.add(prep.key)) UltimateSkyblock.LOGGER.warn("Preparing a map card ({}) failed; it is laid as having no map until the world opens again", prep.key, e);
        }
    }

    public static double startMillis() {
        return startNanos / 1_000_000.0;
    }

    private static List<BlockPos> places(final MinecraftServer server) {
        final List<BlockPos> out = new ArrayList<>();
        final GlobalPos post = TraderState.get(server).post();
        final BlockPos island = SkyblockState.get(server).island();
        // The trader's post in the overworld, else the island, else the spawn.
        if (post != null && post.dimension() == Level.OVERWORLD) out.add(post.pos());
        else if (island != null) out.add(island);
        else out.add(server.overworld().getRespawnData().pos());
        // And every home's job site.
        for (final VisitorsData.Home home : VisitorsState.peek(server).data().homes().values()) {
            out.add(new BlockPos(home.job().x(), home.job().y(), home.job().z()));
        }
        return out;
    }

    private static void tick(final MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // One card per tick with a 1 ms budget; only calls over 5 ms are logged, with the stage
        // they reached.
        final Prep prep = PENDING.values().iterator().next();
        final long begin = java.lang.System.nanoTime();
        try (Perf.Timer ignored = Perf.time(LABEL)) {
            advance(prep, STEP_NANOS);
        }
        final long spent = java.lang.System.nanoTime() - begin;
        if (spent > SLOW_NANOS) {
            UltimateSkyblock.LOGGER.warn("maps.prepare: a call took {} ms (share {} ms); {}",
                    spent / 1_000_000, STEP_NANOS / 1_000_000, prep.stage);
        }
    }

    /** A finished search: the target found, and what it took to find it. */
    public record Searched(@Nullable BlockPos target, int candidates, int shortcuts, int made, int ring) {
    }

    /**
     * Runs a whole search in one call.
     */
    public static Searched search(final ServerLevel level, final HolderSet<Structure> destination, final BlockPos origin, final int radius) {
        final MapSearch search = new MapSearch(level, destination, origin, radius);
        // A quarter of the long range, so a budget added to a nanosecond clock does not overflow;
        // the loop runs until the search ends.
        while (!search.step(Long.MAX_VALUE / 4)) {
        }
        return new Searched(search.result(), search.candidates(), search.shortcuts(), search.made(), search.ring());
    }

    /**
     * The key of a destination searched from a cell of the dimension: a tag is keyed by
     * its name, any other set by its sorted entries.
     */
    private static String targetKey(final ResourceKey<Level> dimension, final HolderSet<Structure> destination,
                                    final int radius, final BlockPos origin) {
        // Holder names are sorted, so the same set in another order gives the same key.
        final String where = destination.unwrapKey()
                .map(tag -> "#" + tag.location())
                .orElseGet(() -> String.join(",", destination.stream().map(Holder::getRegisteredName).sorted().toList()));
        return dimension.identifier() + "|" + where + "|" + radius
                + "|" + (origin.getX() >> CELL_SHIFT) + "," + (origin.getZ() >> CELL_SHIFT);
    }

    private static String previewKey(final ResourceKey<Level> dimension, final int centerX, final int centerZ, final byte zoom) {
        return dimension.identifier() + "|" + centerX + "," + centerZ + "|" + zoom;
    }
}
