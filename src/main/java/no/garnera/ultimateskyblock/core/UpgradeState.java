package no.garnera.ultimateskyblock.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Which upgrade steps ran, how often each failed, and the schema version the file was
 * written by. Stored once beside the world.
 */
public class UpgradeState extends LazyData {
    public static final int SCHEMA = 1;

    public static final Codec<UpgradeState> CODEC = RecordCodecBuilder.create(i ->
            i.group(
                    Codec.STRING.listOf().optionalFieldOf("done", List.of())
                            .forGetter(s -> List.copyOf(s.done)),
                    Codec.unboundedMap(Codec.STRING, Codec.INT)
                            .optionalFieldOf("fails", Map.of())
                            .forGetter(s -> Map.copyOf(s.fails)),
                    // the version the file was last written by
                    Schema.FIELD.forGetter(s -> s.schema))
                    .apply(i, (done, fails, schema) -> new UpgradeState(done, fails, schema)));

    public static final SavedDataType<UpgradeState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "upgrades"),
            UpgradeState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Set<String> done = new LinkedHashSet<>();
    private final Map<String, Integer> fails = new HashMap<>();
    /** Version the file was written by; a stored 0 is read as SCHEMA. */
    private final int schema;

    public UpgradeState() {
        this(List.of(), Map.of(), SCHEMA);
    }

    private UpgradeState(List<String> done, Map<String, Integer> fails, int schema) {
        this.done.addAll(done);
        this.fails.putAll(fails);
        // A stored schema of 0 reads as SCHEMA, so a file without a version is treated as current,
        // not as older.
        this.schema = schema == 0 ? SCHEMA : schema;
    }

    public static UpgradeState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static UpgradeState peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    /** The version the file was last written by. */
    public int schema() {
        return schema;
    }

    /** The file was written by a newer schema: nothing is recorded here. */
    public boolean readOnly() {
        // A file from a newer schema is kept as it is: markDone and markFail record nothing, so no
        // unknown fields are rewritten.
        return Schema.newer(schema, SCHEMA);
    }

    public Set<String> doneIds() {
        return Set.copyOf(done);
    }

    public int fails(String id) {
        return fails.getOrDefault(id, 0);
    }

    public void markDone(String id) {
        if (readOnly()) {
            return;
        }
        // The set keeps insertion order, so done ids are saved in the order the steps finished.
        done.add(id);
        fails.remove(id);
        setDirty(true);
    }

    public void markFail(String id) {
        if (readOnly()) {
            return;
        }
        // Counts accumulate across server starts; markDone clears the count, so a success resets
        // the tally.
        fails.merge(id, 1, Integer::sum);
        setDirty(true);
    }
}
