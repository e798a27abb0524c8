/*
 * Keeps a saved record, per player and per boss, of drop pity counts, kills, first kills, spare
 * drops, owed item ids and a learned flag. Outside code gets the shared instance through get, then
 * calls the read and write methods with a player UUID and a boss id. Each write copies the stored
 * immutable Entry with one field changed and stores it through put, which marks the data dirty so
 * it is saved. When the loaded schema is newer than SCHEMA, put drops every write, so data from a
 * newer schema is not rewritten.
 */
package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

public class DropState extends LazyData {
    public static final int SCHEMA = 1;

    /**
     * One player's record for one boss; misses counts failed rolls keyed by Rarity name, and owed
     * holds item ids still to be handed out.
     */
    record Entry(Map<String, Integer> misses, boolean firstKill, int kills,
                 int spares, List<String> owed, boolean learned) {
        /**
         * Returned for players or bosses with no stored record, so a read never adds a row; a
         * write then builds on these zero defaults.
         */
        static final Entry NONE = new Entry(Map.of(), false, 0, 0, List.of(), false);

        /**
         * Every field is optional with the same default as NONE, so a saved entry that lacks a
         * field still loads.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.INT)
                        .optionalFieldOf("misses", Map.of()).forGetter(Entry::misses),
                Codec.BOOL.optionalFieldOf("firstKill", false).forGetter(Entry::firstKill),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(Entry::kills),
                Codec.INT.optionalFieldOf("spares", 0).forGetter(Entry::spares),
                Codec.STRING.listOf().optionalFieldOf("owed", List.of()).forGetter(Entry::owed),
                Codec.BOOL.optionalFieldOf("learned", false).forGetter(Entry::learned)
        ).apply(i, Entry::new));
    }

    /**
     * The schema field is saved along with the players map, keyed by the UUID string and then by
     * boss id.
     */
    public static final Codec<DropState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Schema.FIELD.forGetter(s -> s.schema),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Entry.CODEC))
                    .optionalFieldOf("players", Map.of()).forGetter(DropState::snapshot)
    ).apply(i, DropState::new));

    /**
     * Registered under the ultimateskyblock:drops id; the no-argument constructor supplies a fresh
     * instance when nothing is saved yet.
     */
    public static final SavedDataType<DropState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "drops"),
            DropState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final int schema;
    /**
     * Outer keys are the player UUID strings written by put; inner maps are mutable LinkedHashMaps
     * so put can add bosses.
     */
    private final Map<String, Map<String, Entry>> players = new LinkedHashMap<>();

    public DropState() {
        this.schema = SCHEMA;
    }

    private DropState(int schema, Map<String, Map<String, Entry>> players) {
        // A saved schema below SCHEMA is raised to it; a higher one is kept, so newer() can report
        // it and block writes.
        this.schema = Math.max(schema, SCHEMA);
        // Decoded inner maps are copied into mutable maps, since put later adds to them.
        players.forEach((player, bosses) -> this.players.put(player, new LinkedHashMap<>(bosses)));
    }

    public static DropState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    int schema() {
        return schema;
    }

    public boolean newer() {
        return Schema.newer(schema, SCHEMA);
    }

    /**
     * Encoding output: a fresh outer map with immutable copies of each inner map.
     */
    private Map<String, Map<String, Entry>> snapshot() {
        Map<String, Map<String, Entry>> out = new LinkedHashMap<>();
        players.forEach((player, bosses) -> out.put(player, Map.copyOf(bosses)));
        return out;
    }

    /**
     * Falls back to NONE both for an unknown player and for a known player with no record for this
     * boss.
     */
    private Entry entry(UUID player, String boss) {
        Map<String, Entry> bosses = players.get(player.toString());
        return bosses == null ? Entry.NONE : bosses.getOrDefault(boss, Entry.NONE);
    }

    private void put(UUID player, String boss, Entry entry) {
        // Checked before anything is stored, so a blocked write neither adds the player's map nor
        // marks the data dirty.
        if (newer()) return;
        players.computeIfAbsent(player.toString(), k -> new LinkedHashMap<>()).put(boss, entry);
        setDirty();
    }

    public int misses(UUID player, String boss, Drops.Rarity rarity) {
        return entry(player, boss).misses().getOrDefault(rarity.name(), 0);
    }

    public void addMiss(UUID player, String boss, Drops.Rarity rarity) {
        Entry e = entry(player, boss);
        // The entry's map is immutable, so it is copied before merge; e.g. {RARE=2} becomes
        // {RARE=3}, and an absent key starts at 1.
        Map<String, Integer> misses = new LinkedHashMap<>(e.misses());
        misses.merge(rarity.name(), 1, Integer::sum);
        put(player, boss, new Entry(Map.copyOf(misses), e.firstKill(), e.kills(), e.spares(), e.owed(), e.learned()));
    }

    public void resetMisses(UUID player, String boss, Drops.Rarity rarity) {
        Entry e = entry(player, boss);
        // With no count to clear, it returns before put, so the data is not marked dirty for
        // nothing.
        if (!e.misses().containsKey(rarity.name())) return;
        Map<String, Integer> misses = new LinkedHashMap<>(e.misses());
        misses.remove(rarity.name());
        put(player, boss, new Entry(Map.copyOf(misses), e.firstKill(), e.kills(), e.spares(), e.owed(), e.learned()));
    }

    public boolean firstKill(UUID player, String boss) {
        return entry(player, boss).firstKill();
    }

    public void setFirstKill(UUID player, String boss) {
        Entry e = entry(player, boss);
        // Writes even when the flag is already set, marking the data dirty each time.
        put(player, boss, new Entry(e.misses(), true, e.kills(), e.spares(), e.owed(), e.learned()));
    }

    public int kills(UUID player, String boss) {
        return entry(player, boss).kills();
    }

    public void addKill(UUID player, String boss) {
        Entry e = entry(player, boss);
        put(player, boss, new Entry(e.misses(), e.firstKill(), e.kills() + 1, e.spares(), e.owed(), e.learned()));
    }

    public int spares(UUID player, String boss) {
        return entry(player, boss).spares();
    }

    public void addSpare(UUID player, String boss) {
        Entry e = entry(player, boss);
        put(player, boss, new Entry(e.misses(), e.firstKill(), e.kills(), e.spares() + 1, e.owed(), e.learned()));
    }

    public List<String> owed(UUID player, String boss) {
        // Returns a copy, so callers can change owed entries while looping over the result.
        return List.copyOf(entry(player, boss).owed());
    }

    public void addOwed(UUID player, String boss, String itemId) {
        Entry e = entry(player, boss);
        List<String> owed = new ArrayList<>(e.owed());
        // Duplicates are kept; the same id added twice is owed twice.
        owed.add(itemId);
        put(player, boss, new Entry(e.misses(), e.firstKill(), e.kills(), e.spares(), List.copyOf(owed), e.learned()));
    }

    public void clearOwed(UUID player, String boss, String itemId) {
        Entry e = entry(player, boss);
        List<String> owed = new ArrayList<>(e.owed());
        // List.remove(Object) drops only the first match, so one of two duplicate ids stays owed;
        // nothing is written when the id is absent.
        if (owed.remove(itemId)) {
            put(player, boss, new Entry(e.misses(), e.firstKill(), e.kills(), e.spares(), List.copyOf(owed), e.learned()));
        }
    }

    /** Whether the player is marked as having learned this boss. */
    public boolean learned(UUID player, String boss) {
        return entry(player, boss).learned();
    }

    public void setLearned(UUID player, String boss) {
        Entry e = entry(player, boss);
        // Already learned: returns without writing or marking dirty.
        if (e.learned()) return;
        put(player, boss, new Entry(e.misses(), e.firstKill(), e.kills(), e.spares(), e.owed(), true));
    }

    /** Everyone marked as having learned this boss. */
    public Set<UUID> learners(String boss) {
        // The set keeps the order in which players were stored; the keys are parsed back into
        // UUIDs.
        Set<UUID> out = new LinkedHashSet<>();
        players.forEach((player, bosses) -> {
            Entry e = bosses.get(boss);
            if (e != null && e.learned()) out.add(UUID.fromString(player));
        });
        return out;
    }

    /** Whether anyone has ever felled this boss. */
    public boolean killedByAnyone(String boss) {
        for (Map<String, Entry> bosses : players.values()) {
            Entry e = bosses.get(boss);
            // A recorded first kill counts even when the kill count is zero.
            if (e != null && (e.kills() > 0 || e.firstKill())) {
                return true;
            }
        }
        return false;
    }

    /** Players with a recorded first kill of this boss - its owners. */
    public Set<UUID> owners(String boss) {
        // Only the firstKill flag counts here; kills and the learned flag are ignored.
        Set<UUID> out = new LinkedHashSet<>();
        players.forEach((player, bosses) -> {
            Entry e = bosses.get(boss);
            if (e != null && e.firstKill()) {
                out.add(UUID.fromString(player));
            }
        });
        return out;
    }
}
