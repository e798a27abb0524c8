package no.garnera.ultimateskyblock.skill.perks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * Saved woodcutting data: recorded stumps and taps, lines strung between posts, and the stock of
 * orchard bases that are not full.
 */
public class WoodState extends LazyData {

    /** A recorded spot: its dimension, position, owner and wood type. */
    public record Spot(String dimension, BlockPos pos, UUID owner, String wood) {
        /**
         * Older records may lack the wood field; they decode with an empty wood string, so callers
         * must allow that value.
         */
        static final Codec<Spot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Spot::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Spot::pos),
                UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Spot::owner),
                Codec.STRING.optionalFieldOf("wood", "").forGetter(Spot::wood)
        ).apply(i, Spot::new));
    }

    /** A line between posts {@code a} and {@code b}, with an optional rope entity and an optional bend
     *  over a third post. */
    public record Line(String dimension, BlockPos a, BlockPos b, UUID owner, boolean chain, Optional<UUID> rope,
            Optional<Bend> bend) {
        /**
         * A missing chain flag decodes as false, and a missing rope or bend as empty, so lines
         * saved without them still load.
         */
        static final Codec<Line> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Line::dimension),
                BlockPos.CODEC.fieldOf("a").forGetter(Line::a),
                BlockPos.CODEC.fieldOf("b").forGetter(Line::b),
                UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Line::owner),
                Codec.BOOL.optionalFieldOf("chain", false).forGetter(Line::chain),
                UUIDUtil.STRING_CODEC.optionalFieldOf("rope").forGetter(Line::rope),
                Bend.CODEC.optionalFieldOf("bend").forGetter(Line::bend)
        ).apply(i, Line::new));

        /**
         * Builds a straight line with no bend; a bend can only come from the full constructor or
         * from decoding.
         */
        public Line(String dimension, BlockPos a, BlockPos b, UUID owner, boolean chain, Optional<UUID> rope) {
            this(dimension, a, b, owner, chain, rope, Optional.empty());
        }

        /**
         * True only for the two end posts in the same dimension; the bend post does not count
         * here, while touches also checks it.
         */
        public boolean ends(String dimension, BlockPos post) {
            return this.dimension.equals(dimension) && (a.equals(post) || b.equals(post));
        }

        /** A post this line runs past: its ends, or the post of its bend. */
        public boolean touches(String dimension, BlockPos post) {
            // The dimension test sits inside the right side of the or, so a bend post matches only
            // in the line's own dimension. The ends call checks dimension on its own.
            return ends(dimension, post) || this.dimension.equals(dimension)
                    && bend.map(b -> b.post().equals(post)).orElse(false);
        }

        /**
         * Assumes post is one of the ends. Any post that is not a returns a, including a post that
         * belongs to neither end.
         */
        public BlockPos other(BlockPos post) {
            return a.equals(post) ? b : a;
        }

        /** The posts of the line, end to end. */
        public List<BlockPos> posts() {
            // A bent line gives three posts in order a, bend, b, and a straight line gives two.
            return bend.map(b -> List.<BlockPos>of(a, b.post(), this.b)).orElseGet(() -> List.of(a, b));
        }

        /** The rope ids of the line: its own and, if bent, the bend's. */
        public List<UUID> ropes() {
            // Holds zero, one or two ids. The line's own rope comes before the bend's rope.
            List<UUID> out = new ArrayList<>();
            rope.ifPresent(out::add);
            bend.flatMap(Bend::rope).ifPresent(out::add);
            return out;
        }
    }

    /** The bend of a line: the middle post, its chain flag and its optional second rope. */
    public record Bend(BlockPos post, boolean chain, Optional<UUID> rope) {
        static final Codec<Bend> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("post").forGetter(Bend::post),
                Codec.BOOL.optionalFieldOf("chain", false).forGetter(Bend::chain),
                UUIDUtil.STRING_CODEC.optionalFieldOf("rope").forGetter(Bend::rope)
        ).apply(i, Bend::new));
    }

    /**
     * The stump and tap maps are saved as plain lists and rebuilt into keyed maps on load. Each
     * getter copies, so the saved value does not change if the state is changed afterwards.
     */
    public static final Codec<WoodState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Spot.CODEC.listOf().optionalFieldOf("stumps", List.of()).forGetter(s -> List.copyOf(s.stumps.values())),
            Spot.CODEC.listOf().optionalFieldOf("taps", List.of()).forGetter(s -> List.copyOf(s.taps.values())),
            Line.CODEC.listOf().optionalFieldOf("lines", List.of()).forGetter(s -> List.copyOf(s.lines)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("orchard", Map.of())
                    .forGetter(s -> Map.copyOf(s.orchard))
    ).apply(i, WoodState::new));

    /**
     * The first identifier argument names the saved file; changing it would leave existing saved
     * woodcutting data unread.
     */
    public static final SavedDataType<WoodState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "woodcutting"), WoodState::new, CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * A LinkedHashMap keeps insertion order, so saved lists and pruning follow the order records
     * were added.
     */
    private final Map<String, Spot> stumps = new LinkedHashMap<>();
    private final Map<String, Spot> taps = new LinkedHashMap<>();
    /**
     * Lines are not keyed, so nothing stops duplicates. Removal goes by record equality and drops
     * only the first match.
     */
    private final List<Line> lines = new ArrayList<>();
    /** dimension@pos -> stock, present only while the stock is below its max. */
    private final Map<String, Integer> orchard = new LinkedHashMap<>();

    /**
     * Creates the state empty, the same as loading a file with every field missing.
     */
    public WoodState() {
        this(List.of(), List.of(), List.of(), Map.of());
    }

    private WoodState(List<Spot> stumps, List<Spot> taps, List<Line> lines, Map<String, Integer> orchard) {
        // Two spots with the same dimension and position collapse into one entry, and the later
        // one wins.
        stumps.forEach(s -> this.stumps.put(key(s.dimension(), s.pos()), s));
        taps.forEach(s -> this.taps.put(key(s.dimension(), s.pos()), s));
        this.lines.addAll(lines);
        this.orchard.putAll(orchard);
    }

    public static WoodState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** Reads the state through {@link LazyData#lazyPeek} rather than {@link LazyData#lazy}. */
    public static WoodState peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    public static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Combines the dimension with the packed position, for example "minecraft:overworld@" followed
     * by pos.asLong(). orchardLevel and orchardPos split the key on its last '@'.
     */
    private static String key(String dimension, BlockPos pos) {
        return dimension + "@" + pos.asLong();
    }

    public @Nullable Spot stump(ServerLevel level, BlockPos pos) {
        return stumps.get(key(dimension(level), pos));
    }

    /**
     * Replaces any record at the same spot and always marks the state dirty, even if the spot is
     * unchanged.
     */
    public void putStump(Spot spot) {
        stumps.put(key(spot.dimension(), spot.pos()), spot);
        setDirty();
    }

    public void removeStump(ServerLevel level, BlockPos pos) {
        // Marks the state dirty only when a record was actually removed.
        if (stumps.remove(key(dimension(level), pos)) != null) setDirty();
    }

    public @Nullable Spot tap(ServerLevel level, BlockPos pos) {
        return taps.get(key(dimension(level), pos));
    }

    public void putTap(Spot spot) {
        taps.put(key(spot.dimension(), spot.pos()), spot);
        setDirty();
    }

    public void removeTap(ServerLevel level, BlockPos pos) {
        if (taps.remove(key(dimension(level), pos)) != null) setDirty();
    }

    /** How many stumps {@code owner} has; once the recorded count reaches {@code max}, records whose
     *  block no longer passes {@code still} are dropped first. */
    public int stumps(MinecraftServer server, UUID owner, int max, Predicate<BlockState> still) {
        return count(server, stumps, owner, max, still);
    }

    /** How many taps {@code owner} has, pruned the same way as {@link #stumps}. */
    public int taps(MinecraftServer server, UUID owner, int max, Predicate<BlockState> still) {
        return count(server, taps, owner, max, still);
    }

    private int count(MinecraftServer server, Map<String, Spot> spots, UUID owner, int max,
                      Predicate<BlockState> still) {
        // Under max the recorded count is trusted and the world is not read. This keeps the common
        // case cheap and leaves chunks alone.
        int recorded = (int) spots.values().stream().filter(s -> s.owner().equals(owner)).count();
        // At max or above, every record of this owner is checked against the world. Records in
        // missing dimensions or failing still are dropped.
        if (recorded < max) return recorded;
        int count = 0;
        Iterator<Spot> it = spots.values().iterator();
        while (it.hasNext()) {
            Spot spot = it.next();
            if (!spot.owner().equals(owner)) continue;
            ServerLevel level = level(server, spot.dimension());
            if (level != null && still.test(level.getBlockState(spot.pos()))) {
                count++;
            } else {
                // Removing through the iterator keeps the map safe while it is being walked.
                it.remove();  // the world no longer holds what the record claims
                setDirty();
            }
        }
        return count;
    }

    public List<Line> lines() {
        // Returns a snapshot copy, so callers can add or remove lines while iterating over it.
        return List.copyOf(lines);
    }

    public void addLine(Line line) {
        lines.add(line);
        setDirty();
    }

    public void removeLine(Line line) {
        if (lines.remove(line)) setDirty();
    }

    /** Every line running past {@code post}: at its ends or at its bend. */
    public List<Line> linesAt(ServerLevel level, BlockPos post) {
        String dimension = dimension(level);
        return lines.stream().filter(l -> l.touches(dimension, post)).toList();
    }

    /** Whether any line still uses this rope. */
    public boolean ropeInUse(UUID rope) {
        // Scans every line, both its own rope and its bend's rope. Callers can use this to keep a
        // rope that another line still shares.
        return lines.stream().anyMatch(l -> l.ropes().contains(rope));
    }

    /**
     * Returns null when no loaded level has this dimension id.
     */
    static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (dimension(level).equals(dimension)) return level;
        }
        return null;
    }

    /** {@code base}'s recorded stock, or null while it is full. */
    public @Nullable Integer orchard(ServerLevel level, BlockPos base) {
        return orchard.get(key(dimension(level), base));
    }

    /** Record {@code stock}; reaching {@code max} forgets the entry. */
    public void setOrchard(ServerLevel level, BlockPos base, int stock, int max) {
        String key = key(dimension(level), base);
        // A full stock removes the entry rather than storing it, so the map holds only bases that
        // are still below their max.
        if (stock >= max) {
            if (orchard.remove(key) != null) setDirty();
        } else if (!Integer.valueOf(stock).equals(orchard.put(key, stock))) {
            setDirty();
        }
    }

    public Map<String, Integer> orchard() {
        return Map.copyOf(orchard);
    }

    public void forgetOrchard(String key) {
        if (orchard.remove(key) != null) setDirty();
    }

    static @Nullable ServerLevel orchardLevel(MinecraftServer server, String key) {
        // A key without '@' gives null instead of throwing.
        int at = key.lastIndexOf('@');
        return at < 0 ? null : level(server, key.substring(0, at));
    }

    static BlockPos orchardPos(String key) {
        // Expects a well-formed key. Text after the last '@' that is not a long throws
        // NumberFormatException.
        return BlockPos.of(Long.parseLong(key.substring(key.lastIndexOf('@') + 1)));
    }

    /** Forget every stump, tap, line and orchard entry. */
    public void reset() {
        stumps.clear();
        taps.clear();
        lines.clear();
        orchard.clear();
        setDirty();
    }
}
