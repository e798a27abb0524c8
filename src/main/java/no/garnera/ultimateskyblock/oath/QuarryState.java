/*
 * Keeps a kill count for each hunter, keyed by the UUID's string form, in world saved data that
 * the codec writes and reads back. `get` returns the instance through `lazy` for reading and
 * writing, `add` bumps one count and marks the data dirty, and `peek` reads a single count through
 * `lazyPeek`.
 */
package no.garnera.ultimateskyblock.oath;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Per-hunter quarry kill tally, saved with the world. The caller turns crossed thresholds into
 * bestiary hunt marks.
 */
public class QuarryState extends LazyData {
    public static final int SCHEMA = 1;

    /**
     * Both fields are optional, so a save without them decodes as schema 0 with no kills, and the
     * constructor then lifts schema 0 to SCHEMA.
     */
    public static final Codec<QuarryState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(state -> state.schema),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("kills", Map.of()).forGetter(state -> state.kills)
    ).apply(instance, QuarryState::new));

    public static final SavedDataType<QuarryState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "quarry"),
            QuarryState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final int schema;
    private final Map<String, Integer> kills;

    public QuarryState() {
        this(SCHEMA, Map.of());
    }

    private QuarryState(int schema, Map<String, Integer> kills) {
        // A non-positive schema counts as current, while a higher one is kept as it is so that
        // `add` can refuse writes.
        this.schema = schema <= 0 ? SCHEMA : schema;
        // `Map.of()` is immutable, so a mutable copy is needed before `add` and `reset` can change
        // it.
        this.kills = new HashMap<>(kills);
    }

    public static QuarryState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static int peek(MinecraftServer server, UUID hunter) {
        return lazyPeek(server, TYPE).kills(hunter);
    }

    public void reset() {
        kills.clear();
        setDirty();
    }

    public int kills(UUID hunter) {
        return kills.getOrDefault(hunter.toString(), 0);
    }

    /** Returns the new total; data from a newer schema is left unchanged. */
    public int add(UUID hunter) {
        // With schema 2 the count comes back unchanged, so in `Quarry.paid` before equals after
        // and no hunt mark is earned.
        if (schema > SCHEMA) return kills(hunter);
        // A hunter with no entry starts from 0, so the first kill stores 1.
        int now = kills(hunter) + 1;
        kills.put(hunter.toString(), now);
        setDirty();
        return now;
    }
}
