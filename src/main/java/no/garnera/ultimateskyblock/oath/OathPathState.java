/*
 * Holds per-player oath path progress in one saved-data object, loaded lazily and keyed by UUID
 * string, with a nested codec for each player's Paths record. Writers go through of(), which
 * creates the record if needed and marks the data dirty. Readers go through look(), which never
 * stores anything. When the loaded schema is newer than SCHEMA, every mutator returns without
 * changing anything, so data of that schema stays as read.
 */
package no.garnera.ultimateskyblock.oath;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Per-player oath path progress, keyed by UUID: the chosen path, completed deeds, feed counters,
 * distinct sets, flags, sealed paths and one-time gifts.
 */
public class OathPathState extends LazyData {
    /**
     * Mutable record for one player. Its collections are final and are filled in place, both when
     * decoding and when mutators run.
     */
    static final class Paths {
        /**
         * Stays "" until setPath stores a path; "" is also the codec default.
         */
        String path = "";
        boolean changed;
        /**
         * Completed deed ids, per path id.
         */
        final Map<String, Set<String>> deeds = new HashMap<>();
        final Map<String, Long> counters = new HashMap<>();
        final Map<String, Set<String>> sets = new HashMap<>();
        final Set<String> flags = new HashSet<>();
        /** Paths this player has sealed. */
        final Set<String> sealed = new HashSet<>();
        /** Keys of one-time gifts already handed out. */
        final Set<String> given = new HashSet<>();

        /**
         * Sets are encoded as string lists and rebuilt into HashSets on decode, so duplicates in a
         * file collapse and order is lost. Every field is optional, so a record with missing keys
         * decodes to empty defaults.
         */
        static final Codec<Paths> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("path", "").forGetter(p -> p.path),
                Codec.BOOL.optionalFieldOf("changed", false).forGetter(p -> p.changed),
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                        .optionalFieldOf("deeds", Map.<String, List<String>>of())
                        .forGetter(p -> listed(p.deeds)),
                Codec.unboundedMap(Codec.STRING, Codec.LONG)
                        .optionalFieldOf("counters", Map.<String, Long>of())
                        .forGetter(p -> p.counters),
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                        .optionalFieldOf("sets", Map.<String, List<String>>of())
                        .forGetter(p -> listed(p.sets)),
                Codec.STRING.listOf().optionalFieldOf("flags", List.of())
                        .forGetter(p -> List.copyOf(p.flags)),
                Codec.STRING.listOf().optionalFieldOf("sealed", List.of())
                        .forGetter(p -> List.copyOf(p.sealed)),
                Codec.STRING.listOf().optionalFieldOf("given", List.of())
                        .forGetter(p -> List.copyOf(p.given))
        ).apply(i, (path, changed, deeds, counters, sets, flags, sealed, given) -> {
            // The fields are final, so the decoded values are copied into them rather than
            // assigned.
            Paths p = new Paths();
            p.path = path; p.changed = changed;
            deeds.forEach((k, v) -> p.deeds.put(k, new HashSet<>(v)));
            p.counters.putAll(counters);
            sets.forEach((k, v) -> p.sets.put(k, new HashSet<>(v)));
            p.flags.addAll(flags); p.sealed.addAll(sealed); p.given.addAll(given);
            return p;
        }));

        private static Map<String, List<String>> listed(Map<String, Set<String>> sets) {
            Map<String, List<String>> out = new HashMap<>();
            sets.forEach((k, v) -> out.put(k, new ArrayList<>(v)));
            return out;
        }
    }

    public static final int SCHEMA = 1;
    /**
     * A stored schema of zero or less is stamped as SCHEMA. For example, 0 becomes 1, newer() is
     * false, and writes are allowed.
     */
    public static final Codec<OathPathState> CODEC = RecordCodecBuilder.create(i -> i.group(
            no.garnera.ultimateskyblock.core.Schema.FIELD.forGetter(s -> s.schema),
            Codec.unboundedMap(Codec.STRING, Paths.CODEC)
                    .optionalFieldOf("players", Map.<String, Paths>of())
                    .forGetter(s -> s.players)
    ).apply(i, (schema, players) -> {
        // a schema below one is unversioned: read its contents, stamp ours
        OathPathState state = new OathPathState(schema > 0 ? schema : SCHEMA);
        state.players.putAll(players);
        return state;
    }));
    public static final SavedDataType<OathPathState> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "oath_paths"),
                    OathPathState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final int schema;
    /**
     * Keyed by UUID.toString().
     */
    private final Map<String, Paths> players = new HashMap<>();

    public OathPathState() {
        this(SCHEMA);
    }

    private OathPathState(final int schema) {
        this.schema = schema;
    }

    /** Loads the data lazily. */
    public static OathPathState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public boolean newer() {
        return no.garnera.ultimateskyblock.core.Schema.newer(schema, SCHEMA);
    }

    /**
     * Marks the data dirty before returning, because callers mutate the returned record in place.
     * This happens even when the mutation changes nothing.
     */
    private Paths of(UUID id) {
        if (newer()) return look(id); // read-only at a schema from the future
        setDirty();
        return players.computeIfAbsent(id.toString(), k -> new Paths());
    }

    // Read-only lookup: an unknown player reads as an empty record that is not stored.
    private Paths look(UUID id) {
        // An unknown player gets a fresh record on each call, and any change made to it is lost.
        Paths p = players.get(id.toString());
        return p == null ? new Paths() : p;
    }

    public String path(UUID id) {
        return look(id).path;
    }

    /** Choosing a path resets its counters, sets and flags; deeds, sealed paths and gifts stay. */
    public void setPath(UUID id, String path) {
        if (newer()) return;
        // Clears counters, sets and flags, so a counter at 4 restarts at 0. Deeds are kept per
        // path, so returning to an earlier path keeps the deeds it already completed. The changed
        // flag is left alone.
        Paths p = of(id); p.path = path; p.counters.clear(); p.sets.clear(); p.flags.clear();
    }

    public boolean changed(UUID id) {
        return look(id).changed;
    }

    public void markChanged(UUID id) {
        if (!newer()) of(id).changed = true;
    }

    /** Drops everything kept for the player. */
    public void forget(UUID id) {
        // Also drops changed and given, so after forget, give returns true again for keys already
        // handed out.
        if (!newer()) { players.remove(id.toString()); setDirty(); }
    }

    public Set<String> deeds(UUID id, String path) {
        // A read-only view of the live set, so it shows later addDeed calls for a path that
        // already has deeds.
        return Collections.unmodifiableSet(look(id).deeds.getOrDefault(path, Set.of()));
    }

    public boolean addDeed(UUID id, String path, String deed) {
        // True only when the deed is newly recorded, which lets callers act once per deed.
        return !newer() && of(id).deeds.computeIfAbsent(path, k -> new HashSet<>()).add(deed);
    }

    public long counter(UUID id, String name) {
        return look(id).counters.getOrDefault(name, 0L);
    }

    public void bump(UUID id, String name, long amount) {
        // Sums amounts: bump 3 then 2 reads back as 5.
        if (!newer()) of(id).counters.merge(name, amount, Long::sum);
    }

    public int distinct(UUID id, String set) {
        // Counts distinct values: adding the same value twice counts once.
        return look(id).sets.getOrDefault(set, Set.of()).size();
    }

    public void addDistinct(UUID id, String set, String value) {
        if (!newer()) of(id).sets.computeIfAbsent(set, k -> new HashSet<>()).add(value);
    }

    public boolean flag(UUID id, String name) {
        return look(id).flags.contains(name);
    }

    public void setFlag(UUID id, String name) {
        if (!newer()) of(id).flags.add(name);
    }

    /** The paths the player has sealed. */
    public Set<String> sealed(UUID id) {
        return Collections.unmodifiableSet(look(id).sealed);
    }

    /** Records a path as sealed. */
    public void seal(UUID id, String path) {
        if (!newer()) of(id).sealed.add(path);
    }

    /** Marks the one-time gift {@code key} as given: true the first time, false ever after. */
    public boolean give(UUID id, String key) {
        // Set.add gives true on the first call for a key and false after it. Under a newer schema
        // it is always false.
        return !newer() && of(id).given.add(key);
    }
}
