/*
 * Holds, as saved server data, the outcome of each map-card structure search under its string key,
 * and the map colour bytes of prepared previews, of which at most MAX_PREVIEWS are kept. It is
 * fetched lazily per server through get. CODEC saves it as a schema number, a targets map and a
 * list of previews. Each accepted write marks it dirty. Writes are ignored while the loaded schema
 * is newer than SCHEMA, so such data stays as it was loaded.
 */
package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/**
 * The saved search targets and map previews of the Rug cards.
 */
public class MapCardsState extends LazyData {
    /**
     * Written as the schema field on every save; a loaded value above it makes newer() apply.
     */
    public static final int SCHEMA = 1;
    static final int MAX_PREVIEWS = 128;

    /**
     * @param found false when the search found nothing for the destination.
     */
    public record Target(boolean found, int x, int y, int z) {
        /**
         * Coordinates default to 0 when absent, as they are for a not-found target.
         */
        static final Codec<Target> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("found").forGetter(Target::found),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Target::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Target::y),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Target::z)
        ).apply(i, Target::new));
    }

    /**
     * Converts between the codec's ByteBuffer and a byte array. Decoding copies the remaining
     * bytes through a duplicate, so the source buffer's position is untouched. Encoding wraps the
     * array without copying it.
     */
    private static final Codec<byte[]> BYTES = Codec.BYTE_BUFFER.xmap(
            buffer -> {
                final byte[] out = new byte[buffer.remaining()];
                buffer.duplicate().get(out);
                return out;
            },
            ByteBuffer::wrap);

    /**
     * Previews are saved as a list of key and colour-bytes pairs.
     */
    private record Preview(String key, byte[] colours) {
        static final Codec<Preview> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Preview::key),
                BYTES.fieldOf("colours").forGetter(Preview::colours)
        ).apply(i, Preview::new));
    }

    /**
     * Missing targets or previews decode as empty, and the stored schema goes to the private
     * constructor.
     */
    public static final Codec<MapCardsState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Schema.FIELD.forGetter(s -> SCHEMA),
            Codec.unboundedMap(Codec.STRING, Target.CODEC).optionalFieldOf("targets", Map.of()).forGetter(s -> s.targets),
            Preview.CODEC.listOf().optionalFieldOf("previews", List.of()).forGetter(MapCardsState::previewList)
    ).apply(i, (schema, targets, previews) -> new MapCardsState(schema, targets, previews)));

    /**
     * Registered under ultimateskyblock:map_cards, with the no-argument constructor for a new
     * state and CODEC for a saved one.
     */
    public static final SavedDataType<MapCardsState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "map_cards"),
            MapCardsState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final int schema;
    private final Map<String, Target> targets = new HashMap<>();
    /** Access-ordered, keeping the MAX_PREVIEWS most recently used previews. */
    private final Map<String, byte[]> previews = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, byte[]> eldest) {
            // Evicts once a put brings the size to MAX_PREVIEWS + 1: the 129th preview drops the
            // one least recently read or written.
            return size() > MAX_PREVIEWS;
        }
    };

    public MapCardsState() {
        this.schema = SCHEMA;
    }

    private MapCardsState(final int schema, final Map<String, Target> targets, final List<Preview> previews) {
        // Math.max raises an older saved schema to SCHEMA and keeps a higher one as loaded.
        this.schema = Math.max(schema, SCHEMA);
        this.targets.putAll(targets);
        // Putting in list order rebuilds the access order; a list longer than MAX_PREVIEWS keeps
        // only its last entries.
        for (final Preview preview : previews) this.previews.put(preview.key(), preview.colours());
    }

    /**
     * Iterating does not change the access order, so previews are saved from least to most
     * recently used and reload in that order.
     */
    private List<Preview> previewList() {
        final List<Preview> out = new ArrayList<>(this.previews.size());
        this.previews.forEach((key, colours) -> out.add(new Preview(key, colours)));
        return out;
    }

    public static MapCardsState get(final MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /**
     * Whether the data was saved with a newer schema than this build knows; it is then
     * not written to.
     */
    public boolean newer() {
        return Schema.newer(this.schema, SCHEMA);
    }

    @Nullable Target target(final String key) {
        return this.targets.get(key);
    }

    /**
     * Returns the stored array itself, and the read counts as a use for eviction.
     */
    byte @Nullable [] preview(final String key) {
        return this.previews.get(key);
    }

    int previews() {
        return this.previews.size();
    }

    void putTarget(final String key, final Target target) {
        // A newer-schema state is left untouched and not marked dirty.
        if (newer()) return;
        this.targets.put(key, target);
        setDirty();
    }

    void putPreview(final String key, final byte[] colours) {
        if (newer()) return;
        this.previews.put(key, colours);
        setDirty();
    }
}
