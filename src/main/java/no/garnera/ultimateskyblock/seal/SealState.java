/*
 * Keeps the server-wide record of broken seals: which seal ids are broken, in break order, plus
 * the breaker's id string and game tick for each, and a one-time hoard-paid flag. It is saved and
 * loaded through the codec-backed saved data type and obtained lazily with get. Writes go only
 * through breakSeal and payHoard, which mark the data dirty when they change something and refuse
 * to write if the stored schema is newer than SCHEMA.
 */
package no.garnera.ultimateskyblock.seal;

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

import no.garnera.ultimateskyblock.core.LazyData;

/** Seals the crew has broken, server-wide. Append-only; a broken seal is never restored. */
public class SealState extends LazyData {
    public static final int SCHEMA = 1;

    /**
     * Every field is optional on read: a missing schema decodes as 0, and missing collections
     * decode as empty. The broken set is written as a list copy in insertion order.
     */
    public static final Codec<SealState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(s -> s.schema),
            Codec.STRING.listOf().optionalFieldOf("broken", List.of()).forGetter(s -> List.copyOf(s.broken)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("by", Map.of()).forGetter(s -> s.by),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("at", Map.of()).forGetter(s -> s.at),
            Codec.BOOL.optionalFieldOf("hoard_paid", false).forGetter(s -> s.hoardPaid)
    ).apply(i, (schema, broken, by, at, hoard) -> new SealState(schema, broken, by, at, hoard)));

    /**
     * The no-argument constructor supplies a fresh current-schema state when nothing is saved
     * under ultimateskyblock:seals yet.
     */
    public static final SavedDataType<SealState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "seals"),
            SealState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final int schema;
    private final Set<String> broken = new LinkedHashSet<>();
    private final Map<String, String> by = new HashMap<>();
    private final Map<String, Long> at = new HashMap<>();
    private boolean hoardPaid;

    public SealState() { this(SCHEMA, List.of(), Map.of(), Map.of(), false); }

    private SealState(int schema, List<String> broken, Map<String, String> by, Map<String, Long> at,
                      boolean hoardPaid) {
        // Zero or below, as in saves without the field, becomes SCHEMA; a higher value is kept so
        // newer() can block writes.
        this.schema = schema <= 0 ? SCHEMA : schema;
        this.broken.addAll(broken);
        this.by.putAll(by);
        this.at.putAll(at);
        this.hoardPaid = hoardPaid;
    }

    public static SealState get(MinecraftServer server) { return lazy(server, TYPE); }

    /** Loaded data is newer than this build understands; writes are refused. */
    public boolean newer() { return schema > SCHEMA; }

    public boolean broken(String seal) { return broken.contains(seal); }

    /**
     * Returns the backing set itself, not a copy.
     */
    public Set<String> all() { return broken; }

    /** First break only. Returns whether it was newly broken. */
    public boolean breakSeal(String seal, String who, long tick) {
        if (newer()) return false;
        // add returns false for a seal already present, so the first breaker and tick stay.
        // Example: ("wither","a",100) then ("wither","b",200) keeps a/100 and returns false.
        boolean first = broken.add(seal);
        if (first) {
            by.put(seal, who);
            at.put(seal, tick);
            setDirty();
        }
        return first;
    }

    public boolean hoardPaid() { return hoardPaid; }

    /** One-time; refuses while the loaded data is newer than this build. */
    public boolean payHoard() {
        // Once true it stays true, so a second call returns false without marking dirty.
        if (hoardPaid || newer()) return false;
        hoardPaid = true;
        setDirty();
        return true;
    }
}
