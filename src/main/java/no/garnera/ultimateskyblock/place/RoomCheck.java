package no.garnera.ultimateskyblock.place;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.CollisionContext;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;

/**
 * Judges whether the air pocket around a position is a room.
 *
 * <p>{@link RoomScan} measures the pocket; this class supplies the live level
 * as a grid, turns the raw scan into a {@link Result} and decides it against a
 * {@link Spec}: within the size band, enclosed, lit enough, and holding every
 * required tag.
 *
 * <p>Results are memoised per server tick, keyed by dimension, position and spec.
 */
public final class RoomCheck {
    /** Upper bound on any room's volume. */
    public static final int HARD_CAP = 500;

    /** Blocks that count as a room's door. */
    public static final TagKey<Block> DOORS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "room_doors"));

    /** Why a pocket is not a room; {@link #explain} turns each into a line. */
    public enum Reason {
        TOO_SMALL, TOO_LARGE, OPEN_TO_VOID, NO_DOOR, NO_ROOF, TOO_DARK, MISSING_BLOCK, UNLOADED
    }

    /** One room's requirements. */
    public record Spec(int minVolume, int maxVolume, boolean needsDoor, boolean needsRoof,
                       int minLight, List<TagKey<Block>> required) {
        public Spec {
            // HARD_CAP bounds maxVolume here, so a spec with a volume band of, say, 1 to 501 fails
            // at construction rather than at scan time.
            if (minVolume < 1 || maxVolume < minVolume || maxVolume > HARD_CAP
                    || minLight < 0 || minLight > 15) {
                throw new IllegalArgumentException("bad room spec: volume "
                        + minVolume + " to " + maxVolume + ", light " + minLight);
            }
            // The list is copied before its size is checked, so a caller changing its own list
            // later can neither alter the spec nor push it past eight tags.
            required = List.copyOf(required);
            // Eight tags fit the requirement bits from REQ_SHIFT (4) up to bit 11, just below
            // LIGHT_SHIFT; a ninth would overlap the light bits.
            if (required.size() > 8) {
                throw new IllegalArgumentException("a room spec can require at most 8 tags");
            }
        }

        public static Spec of(int minVolume, int maxVolume, boolean needsDoor, boolean needsRoof,
                              int minLight, List<TagKey<Block>> required) {
            return new Spec(minVolume, maxVolume, needsDoor, needsRoof, minLight, required);
        }
    }

    /**
     * The verdict. {@code faults} names the cells behind the failure so they can
     * be shown to the player.
     */
    public record Result(boolean valid, int volume, BoundingBox bounds, Set<BlockPos> interior,
                         List<Reason> reasons, Set<BlockPos> faults, List<TagKey<Block>> missing) {
        public Result {
            interior = Set.copyOf(interior);
            reasons = List.copyOf(reasons);
            faults = Set.copyOf(faults);
            missing = List.copyOf(missing);
        }

        /**
         * True unless an unloaded cell cut the scan short, in which case the
         * volume is a guess rather than a measurement.
         */
        public boolean isVerdict() {
            return !reasons.contains(Reason.UNLOADED);
        }
    }

    private record MemoKey(ResourceKey<Level> dimension, long pos, Spec spec) {}

    /** Results of the current tick only. */
    private static final Map<MemoKey, Result> MEMO = new HashMap<>();
    private static int memoTick = -1;

    private RoomCheck() {}

    /** Drops every memoised result. */
    public static void clearMemo() {
        MEMO.clear();
    }

    /** Drops every memoised result in the level's dimension. */
    public static void invalidate(ServerLevel level) {
        // Returning early avoids walking the key set when nothing is memoised.
        if (MEMO.isEmpty()) return;
        ResourceKey<Level> dimension = level.dimension();
        MEMO.keySet().removeIf(key -> key.dimension().equals(dimension));
    }

    /** Drops the memo and the tick it belongs to. */
    static void reset() {
        MEMO.clear();
        memoTick = -1;
    }

    /** The room {@code inside} claims, judged and decided by {@code spec}. */
    public static Result scan(ServerLevel level, BlockPos inside, Spec spec) {
        int tick = level.getServer().getTickCount();
        // Memo entries live for one server tick only, because blocks and light can change between
        // ticks; the first scan in a new tick empties the memo.
        if (tick != memoTick) {
            MEMO.clear();
            memoTick = tick;
        }
        // Spec is a record, so two equal specs share a memo entry even when they are separate
        // objects.
        MemoKey key = new MemoKey(level.dimension(), inside.asLong(), spec);
        Result memo = MEMO.get(key);
        if (memo != null) return memo;
        var cfg = SkyblockConfig.get();
        RoomScan.Params params = new RoomScan.Params(spec.minVolume(), spec.maxVolume(),
                spec.needsDoor(), spec.needsRoof(), spec.minLight(),
                spec.required().size(),
                Math.max(1, Math.min(spec.maxVolume(), Math.min(cfg.roomHardCap, HARD_CAP))),
                cfg.roomVoidProbeDepth, cfg.roomOpenCeiling);
        RoomScan.Raw raw;
        try (var timer = Perf.time("rooms.scan")) {
            raw = RoomScan.scan(new LevelGrid(level, spec.required()),
                    inside.getX(), inside.getY(), inside.getZ(), params);
        }
        Result result = convert(raw, spec);
        MEMO.put(key, result);
        return result;
    }

    private static Result convert(RoomScan.Raw raw, Spec spec) {
        List<Reason> reasons = new ArrayList<>();
        // This relies on the scan's reasons having the same constant names as Reason; a name with
        // no match makes valueOf throw.
        for (var reason : raw.reasons()) reasons.add(Reason.valueOf(reason.name()));
        List<BlockPos> interior = new ArrayList<>(raw.interior().length);
        for (long cell : raw.interior()) interior.add(BlockPos.of(cell));
        List<BlockPos> faults = new ArrayList<>();
        for (long cell : raw.faults()) faults.add(BlockPos.of(cell));
        List<TagKey<Block>> missing = new ArrayList<>();
        for (int i = 0; i < spec.required().size(); i++) {
            // Bit i of missingMask matches required.get(i); with mask 0b101, tags 0 and 2 are
            // missing.
            if ((raw.missingMask() >> i & 1) != 0) missing.add(spec.required().get(i));
        }
        int[] b = raw.bounds();
        return new Result(raw.valid(), raw.volume(),
                new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
                Set.copyOf(interior), reasons, Set.copyOf(faults), missing);
    }

    // ---- the reasons, in words ---------------------------------------------

    /** One translatable line per reason; a missing block names the first missing tag. */
    public static List<Component> explain(Result result, Spec spec) {
        List<Component> lines = new ArrayList<>();
        for (Reason reason : result.reasons()) {
            String key = "room.ultimateskyblock.reason."
                    + reason.name().toLowerCase(Locale.ROOT);
            MutableComponent component = switch (reason) {
                case TOO_SMALL -> Component.translatable(key, result.volume(),
                        spec.minVolume());
                // The limit shown is maxVolume or the configured cap, whichever is smaller,
                // without HARD_CAP; it can differ from the cap the scan applied when the
                // configured cap exceeds HARD_CAP.
                case TOO_LARGE -> Component.translatable(key, Math.min(spec.maxVolume(),
                        SkyblockConfig.get().roomHardCap));
                case MISSING_BLOCK -> Component.translatable(key,
                        result.missing().isEmpty()
                                ? Component.empty() : tagName(result.missing().getFirst()));
                default -> Component.translatable(key);
            };
            lines.add(component);
        }
        return lines;
    }

    private static Component tagName(TagKey<Block> tag) {
        return Component.translatable("room.ultimateskyblock.tag."
                + tag.location().getNamespace() + "." + tag.location().getPath());
    }

    /** The live level as a grid, each cell read once and remembered. Only chunks
     * already loaded are read; any other chunk, or one whose light is not ready,
     * reads as unloaded. */
    private static final class LevelGrid implements RoomGrid {
        private static final int UNREAD = -1;

        private final ServerLevel level;
        private final List<TagKey<Block>> required;
        private final Long2IntOpenHashMap cells = new Long2IntOpenHashMap(512);
        private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>(8);
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private final int minY;
        private final int maxY;

        LevelGrid(ServerLevel level, List<TagKey<Block>> required) {
            this.level = level;
            this.required = required;
            // Real cell values are never negative, because light at most 15 shifted by 12 stays
            // well below the sign bit, so -1 can only mean not read yet.
            cells.defaultReturnValue(UNREAD);
            this.minY = level.getMinY();
            this.maxY = level.getMaxY();
        }

        @Override public int minY() { return minY; }
        @Override public int maxY() { return maxY; }

        @Override
        public int cell(int x, int y, int z) {
            long key = RoomScan.pack(x, y, z);
            int known = cells.get(key);
            if (known != UNREAD) return known;
            int value = read(x, y, z);
            cells.put(key, value);
            return value;
        }

        private int read(int x, int y, int z) {
            // Outside the build height is open air under the sky.
            if (y < minY || y > maxY) return PASSABLE | SKY;
            long chunkKey = ChunkPos.pack(x >> 4, z >> 4);
            LevelChunk chunk = chunks.get(chunkKey);
            // A null held in the map records a chunk that was not loaded, so getChunkNow is asked
            // once per chunk even when the answer is null.
            if (chunk == null && !chunks.containsKey(chunkKey)) {
                chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                chunks.put(chunkKey, chunk);
            }
            // Unloaded cells are cached like any other cell, so a chunk that finishes loading
            // during this scan still reads as unloaded until a new grid is built.
            if (chunk == null || !chunk.isLightCorrect()) return UNLOADED;
            cursor.set(x, y, z);
            BlockState state = chunk.getBlockState(cursor);
            int out = 0;
            // The shape is taken against an empty level, so it depends on the block state alone
            // and not on the blocks around it.
            if (state.getCollisionShape(EmptyBlockGetter.INSTANCE, cursor,
                    CollisionContext.empty()).isEmpty()) {
                out |= PASSABLE;
            }
            if (state.is(DOORS)) out |= DOOR;
            for (int i = 0; i < required.size(); i++) {
                if (state.is(required.get(i))) out |= 1 << (REQ_SHIFT + i);
            }
            // Solid cells leave out the sky and light bits, so their light reads as 0.
            if ((out & PASSABLE) == 0) return out;
            // Sky access and light are read for passable cells only.
            if (y > chunk.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    x & 15, z & 15)) {
                out |= SKY;
            }
            int light = level.getLightEngine()
                    .getLayerListener(LightLayer.BLOCK).getLightValue(cursor);
            // Light is clamped to 0 to 15 so it stays within its four bits and cannot spill into
            // other bits.
            return out | (Math.min(15, Math.max(0, light)) << LIGHT_SHIFT);
        }
    }
}
