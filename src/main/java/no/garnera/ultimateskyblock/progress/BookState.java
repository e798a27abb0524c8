/*
 * Keeps the challenge book's memory as saved data on the overworld, loaded through lazyOverworld
 * and saved and loaded by CODEC. It holds three maps: contribution totals keyed by day and then
 * player UUID string, chosen resolutions keyed by day and then slot string, and archived JSON
 * strings by key. Each mutator marks the data dirty when it changes something, so the change gets
 * saved.
 */
package no.garnera.ultimateskyblock.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * The challenge book's saved memory: per-player contribution shares by name, recorded resolutions per challenge and slot, and archive
 * entries under string keys.
 */
public class BookState extends LazyData {

    /**
     * Player UUIDs are stored in string form, and shares turns them back with UUID.fromString.
     */
    private static final Codec<Map<String, Map<String, Long>>> CONTRIB = Codec.unboundedMap(Codec.STRING,
            Codec.unboundedMap(Codec.STRING, Codec.LONG));
    /**
     * Slot numbers are string keys too; resolve and resolved convert them with String.valueOf.
     */
    private static final Codec<Map<String, Map<String, Integer>>> RESOLVED = Codec.unboundedMap(Codec.STRING,
            Codec.unboundedMap(Codec.STRING, Codec.INT));
    /**
     * Each field is optional with an empty default, so a save lacking a map still decodes.
     */
    public static final Codec<BookState> CODEC = RecordCodecBuilder
            .create(i -> i.group(CONTRIB.optionalFieldOf("contrib", Map.of()).forGetter(s -> s.contrib),
                    RESOLVED.optionalFieldOf("resolved", Map.of()).forGetter(s -> s.resolved),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("archive", Map.of()).forGetter(s -> s.archive))
            .apply(i, BookState::new));

    public static final SavedDataType<BookState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "book"), BookState::new, CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<String, Map<String, Long>> contrib;
    private final Map<String, Map<String, Integer>> resolved;
    private final Map<String, String> archive;

    public BookState() {
        this(Map.of(), Map.of(), Map.of());
    }

    private BookState(Map<String, Map<String, Long>> contrib, Map<String, Map<String, Integer>> resolved,
                      Map<String, String> archive) {
        // Both the Map.of() defaults and decoded maps may be immutable, so the outer maps and
        // every inner map are copied into HashMaps before computeIfAbsent or merge write to them.
        this.archive = new HashMap<>(archive);
        this.contrib = new HashMap<>();
        contrib.forEach((d, m) -> this.contrib.put(d, new HashMap<>(m)));
        this.resolved = new HashMap<>();
        resolved.forEach((d, m) -> this.resolved.put(d, new HashMap<>(m)));
    }

    public static BookState get(MinecraftServer server) {
        return lazyOverworld(server, TYPE);
    }

    /**
     * Adds a positive amount to the player's share under the given name; non-positive amounts are ignored.
     */
    public void credit(String day, UUID player, long amount) {
        // Returning early here means no empty day map is created and nothing is marked dirty.
        if (amount <= 0) return;
        contrib.computeIfAbsent(day, d -> new HashMap<>()).merge(player.toString(), amount, Long::sum);
        setDirty();
    }

    /**
     * The summed shares over the given names, sorted largest first.
     */
    public Map<UUID, Long> shares(Collection<String> days) {
        Map<UUID, Long> sum = new HashMap<>();
        for (String day : days) {
            contrib.getOrDefault(day, Map.of()).forEach((p, a) -> sum.merge(UUID.fromString(p), a, Long::sum));
        }
        Map<UUID, Long> sorted = new LinkedHashMap<>();
        // Sorts the totals in descending order. Example: day A {p1:5} and day B {p1:3, p2:7} give
        // p1 8 and p2 7, so p1 comes first. The order of tied totals is not fixed.
        sum.entrySet().stream().sorted(Map.Entry.<UUID, Long>comparingByValue().reversed()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /**
     * A recorded resolution for a challenge's slot, or {@link Integer#MIN_VALUE} when unresolved.
     */
    public int resolved(String day, int slot) {
        // MIN_VALUE stands for unresolved, so a stored choice must never be that value.
        return resolved.getOrDefault(day, Map.of()).getOrDefault(String.valueOf(slot), Integer.MIN_VALUE);
    }

    public String archived(String key) { return archive.get(key); }

    public void archive(String key, String json) {
        archive.put(key, json);
        setDirty();
    }

    public void forgetArchive(String key) {
        // Only marks the data dirty when a key was actually removed.
        if (archive.remove(key) != null) setDirty();
    }

    /**
     * Record a resolution for a challenge's slot.
     */
    public void resolve(String day, int slot, int choice) {
        resolved.computeIfAbsent(day, d -> new HashMap<>()).put(String.valueOf(slot), choice);
        setDirty();
    }
}
