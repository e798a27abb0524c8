/*
 * Keeps per-world telemetry as saved data: running counter totals for the crew and for each player
 * uuid, the keys already noted once, and each uuid's last known name. Telemetry writes through
 * add, once and rename, and reads the totals back as key-sorted JSON for snapshots. add always
 * marks the state dirty, while once and rename do so only when something changed. The codec stores
 * all four collections as optional fields, so a save missing any of them loads as empty.
 */
package no.garnera.ultimateskyblock.run;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/** Per-world running totals: the crew combined and each player separately, emitted in every snapshot. */
public class TelemetryState extends LazyData {
    public static final int SCHEMA = 1;
    /**
     * The schema field is written from the constant and ignored on load. once is saved as a list
     * copied from the set, in first-seen order.
     */
    public static final Codec<TelemetryState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Schema.FIELD.forGetter(s -> SCHEMA),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("crew", Map.of())
                    .forGetter(s -> s.crew),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.LONG))
                    .optionalFieldOf("players", Map.of()).forGetter(s -> s.players),
            Codec.STRING.listOf().optionalFieldOf("once", List.of()).forGetter(s -> new java.util.ArrayList<>(s.once)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("names", Map.of())
                    .forGetter(s -> s.names))
            .apply(instance, (schema, crew, players, once, names) ->
                    new TelemetryState(crew, players, once, names)));
    /**
     * The no-argument constructor supplies the empty state used when the world has no saved file.
     */
    public static final SavedDataType<TelemetryState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "telemetry"),
            TelemetryState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);
    /**
     * Counter key to its total across all players and crew-only calls.
     */
    private final Map<String, Long> crew;
    /**
     * Player uuid to that player's own counter totals.
     */
    private final Map<String, Map<String, Long>> players;
    private final java.util.Set<String> once;
    /** uuid to the player's last known handle. */
    private final Map<String, String> names;

    public TelemetryState() {
        this(Map.of(), Map.of(), List.of(), Map.of());
    }

    private TelemetryState(Map<String, Long> crew, Map<String, Map<String, Long>> players, List<String> once,
            Map<String, String> names) {
        // Every collection is copied into a mutable one, because the codec defaults and the empty
        // constructor pass immutable Map.of and List.of values that add, rename and once could not
        // change.
        this.names = new java.util.HashMap<>(names);
        this.crew = new java.util.HashMap<>(crew);
        this.players = new java.util.HashMap<>();
        // Inner maps are copied one by one so that each player's totals can be merged into.
        players.forEach((who, map) -> this.players.put(who, new java.util.HashMap<>(map)));
        // LinkedHashSet drops duplicates from a loaded list and keeps first-seen order for the
        // next save.
        this.once = new java.util.LinkedHashSet<>(once);
    }

    public static TelemetryState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public void add(@Nullable String player, String key, long n) {
        // Example: add(null, x, 2) then add(u, x, 3) leaves crew x at 5 and player u's x at 3.
        crew.merge(key, n, Long::sum);
        if (player != null) players.computeIfAbsent(player, u -> new java.util.HashMap<>()).merge(key, n, Long::sum);
        setDirty();
    }

    public void rename(String player, String name) {
        // put returns the old name, so the state is dirtied only when the handle is new or
        // changed; a first rename compares against null and dirties.
        if (!name.equals(names.put(player, name))) setDirty();
    }

    public String name(String player, String fallback) {
        return names.getOrDefault(player, fallback);
    }

    public long crew(String key) {
        // A key never added reads as 0.
        return crew.getOrDefault(key, 0L);
    }

    public long player(String player, String key) {
        // An unknown player or key reads as 0 without creating an entry.
        return players.getOrDefault(player, Map.of()).getOrDefault(key, 0L);
    }

    /** True the first time a key is seen, so rare facts are noted once. */
    public boolean once(String key) {
        boolean added = once.add(key);
        if (added) setDirty();
        return added;
    }

    public com.google.gson.JsonObject crewJson() {
        var out = new com.google.gson.JsonObject();
        // A TreeMap copy writes the keys sorted and leaves the stored map untouched.
        new java.util.TreeMap<>(crew).forEach(out::addProperty);
        return out;
    }

    public com.google.gson.JsonObject playerJson(String player) {
        var out = new com.google.gson.JsonObject();
        // An unknown player yields an empty object.
        new java.util.TreeMap<>(players.getOrDefault(player, Map.of())).forEach(out::addProperty);
        return out;
    }
}
