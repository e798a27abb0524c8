/*
 * Holds the persisted, world-wide boss ledger: the day each boss last rolled, a night per key,
 * placed lanterns and four kinds of block spots, per-boss counts, and which entity each boss id
 * has risen as. get fetches the server's instance through TYPE, whose codec reads and writes every
 * field, and fields absent from a save decode as empty. Every mutator checks newer() first and
 * calls setDirty only when it actually stores a change. BossRise records a risen entry when a boss
 * rises and clears it, owner-checked, on death, destroying removal or leaving.
 */
package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/**
 * What bosses remember: when each boss last rolled, per-key nights, placed
 * lanterns and other spots, counts, and which entity each boss has risen as.
 * <p>
 * Writes are refused when the stored schema is newer than this code's.
 */
public class BossState extends LazyData {
    public static final int SCHEMA = 1;

    /**
     * A lantern also records who placed it, but addLantern and removeLantern match only on
     * dimension and position.
     */
    public record Lantern(String dimension, BlockPos pos, UUID placer) {
        static final Codec<Lantern> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Lantern::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Lantern::pos),
                UUIDUtil.CODEC.fieldOf("placer").forGetter(Lantern::placer)
        ).apply(i, Lantern::new));
    }

    /** A block position in a dimension. */
    public record Spot(String dimension, BlockPos pos) {
        static final Codec<Spot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Spot::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Spot::pos)
        ).apply(i, Spot::new));
    }

    /** Which entity a boss has risen as, and since which game time. */
    public record Risen(java.util.UUID boss, long since) {
        static final Codec<Risen> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("boss").forGetter(Risen::boss),
                Codec.LONG.fieldOf("since").forGetter(Risen::since)
        ).apply(i, Risen::new));
    }

    /**
     * Each getter hands the codec a copy of the live collection, and optionalFieldOf with an empty
     * default lets a save that lacks a field still decode.
     */
    public static final Codec<BossState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Schema.FIELD.forGetter(s -> s.schema),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("rolled", Map.of())
                    .forGetter(s -> Map.copyOf(s.rolled)),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("nights", Map.of())
                    .forGetter(s -> Map.copyOf(s.nights)),
            Lantern.CODEC.listOf().optionalFieldOf("lanterns", List.of())
                    .forGetter(s -> List.copyOf(s.lanterns)),
            Spot.CODEC.listOf().optionalFieldOf("cauldrons", List.of())
                    .forGetter(s -> List.copyOf(s.cauldrons)),
            Spot.CODEC.listOf().optionalFieldOf("braziers", List.of())
                    .forGetter(s -> List.copyOf(s.braziers)),
            Spot.CODEC.listOf().optionalFieldOf("cages", List.of())
                    .forGetter(s -> List.copyOf(s.cages)),
            Spot.CODEC.listOf().optionalFieldOf("conduits", List.of())
                    .forGetter(s -> List.copyOf(s.conduits)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counts", Map.of())
                    .forGetter(s -> Map.copyOf(s.counts)),
            Codec.unboundedMap(Codec.STRING, Risen.CODEC).optionalFieldOf("risen", Map.of())
                    .forGetter(s -> Map.copyOf(s.risen))
    ).apply(i, (v, rolled, nights, lanterns, cauldrons, braziers, cages, conduits, counts, risen) ->
            new BossState(v, rolled, nights, lanterns, cauldrons, braziers, cages, conduits, counts, risen)));

    /**
     * Uses the no-argument constructor for a world with no saved boss data and CODEC for one that
     * has it.
     */
    public static final SavedDataType<BossState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "bosses"),
            BossState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Schema stored with this data; compared against SCHEMA by newer() to gate every write.
     */
    private final int schema;
    private final Map<String, Long> rolled = new LinkedHashMap<>();
    private final Map<String, Long> nights = new LinkedHashMap<>();
    private final List<Lantern> lanterns = new ArrayList<>();
    private final List<Spot> cauldrons = new ArrayList<>();
    private final List<Spot> braziers = new ArrayList<>();
    private final List<Spot> cages = new ArrayList<>();
    private final List<Spot> conduits = new ArrayList<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * Keyed by boss id, so each boss id maps to at most one risen entity at a time.
     */
    private final Map<String, Risen> risen = new LinkedHashMap<>();

    /** A fresh state uses the current schema. */
    public BossState() {
        this.schema = SCHEMA;
    }

    private BossState(int schema, Map<String, Long> rolled, Map<String, Long> nights,
                      List<Lantern> lanterns, List<Spot> cauldrons, List<Spot> braziers,
                      List<Spot> cages, List<Spot> conduits, Map<String, Integer> counts,
                      Map<String, Risen> riseLedger) {
        // Older stored schemas are raised to the current one, while a newer one is kept so newer()
        // stays true; for example a stored 0 becomes 1, but a stored 2 stays 2.
        this.schema = Math.max(schema, SCHEMA);
        this.rolled.putAll(rolled);
        this.nights.putAll(nights);
        this.lanterns.addAll(lanterns);
        this.cauldrons.addAll(cauldrons);
        this.braziers.addAll(braziers);
        this.cages.addAll(cages);
        this.conduits.addAll(conduits);
        this.counts.putAll(counts);
        this.risen.putAll(riseLedger);
    }

    public static BossState get(MinecraftServer server) {
        // Delegates to LazyData's lookup with TYPE, so callers share one instance per server
        // rather than building their own.
        return lazy(server, TYPE);
    }

    public boolean newer() {
        return Schema.newer(schema, SCHEMA);
    }

    public long lastRoll(String bossId) {
        // Returns -1 for a boss that never rolled, which BossRules.rolls reads as never rolled
        // because it checks lastRoll < 0.
        return rolled.getOrDefault(bossId, -1L);
    }

    public void setRoll(String bossId, long day) {
        if (newer()) return;
        rolled.put(bossId, day);
        setDirty();
    }

    /** The night stored for a key, or -1. */
    public long night(String key) {
        return nights.getOrDefault(key, -1L);
    }

    public void setNight(String key, long night) {
        if (newer()) return;
        nights.put(key, night);
        setDirty();
    }

    public List<Lantern> lanterns() {
        return List.copyOf(lanterns);
    }

    public void addLantern(Lantern lantern) {
        // Duplicates are judged by dimension and position alone, so a second placer at an occupied
        // spot is ignored and the first placer is kept.
        if (newer() || lanterns.stream().anyMatch(l ->
                l.dimension().equals(lantern.dimension()) && l.pos().equals(lantern.pos()))) return;
        lanterns.add(lantern);
        setDirty();
    }

    public List<Spot> cauldrons() {
        return List.copyOf(cauldrons);
    }

    public void addCauldron(Spot spot) {
        // Spot is a record, so contains compares dimension and position by value.
        if (newer() || cauldrons.contains(spot)) return;
        cauldrons.add(spot);
        setDirty();
    }

    public void removeCauldron(Spot spot) {
        // Marks dirty only when a matching spot was actually removed.
        if (!newer() && cauldrons.remove(spot)) setDirty();
    }

    public List<Spot> braziers() {
        return List.copyOf(braziers);
    }

    public void addBrazier(Spot spot) {
        if (newer() || braziers.contains(spot)) return;
        braziers.add(spot);
        setDirty();
    }

    public void removeBrazier(Spot spot) {
        if (!newer() && braziers.remove(spot)) setDirty();
    }

    public List<Spot> cages() {
        return List.copyOf(cages);
    }

    public void addCage(Spot spot) {
        if (newer() || cages.contains(spot)) return;
        cages.add(spot);
        setDirty();
    }

    public void removeCage(Spot spot) {
        if (!newer() && cages.remove(spot)) setDirty();
    }

    public List<Spot> conduits() {
        return List.copyOf(conduits);
    }

    public void addConduit(Spot spot) {
        if (newer() || conduits.contains(spot)) return;
        conduits.add(spot);
        setDirty();
    }

    public void removeConduit(Spot spot) {
        if (!newer() && conduits.remove(spot)) setDirty();
    }

    public void removeLantern(String dimension, BlockPos pos) {
        // Removes every lantern at this dimension and position, whoever placed it.
        if (!newer() && lanterns.removeIf(l -> l.dimension().equals(dimension) && l.pos().equals(pos))) setDirty();
    }

    /** The count stored for a key, or 0; counts of 0 or less are not stored. */
    public int count(String bossId) {
        return counts.getOrDefault(bossId, 0);
    }

    public void setCount(String bossId, int count) {
        // Setting the value already held is a no-op that does not mark dirty; for example setCount
        // on an absent key with 0 returns here, since count() already reports 0.
        if (newer() || count(bossId) == count) return;
        // A count of zero or below removes the key, so the map never holds non-positive values and
        // count() reports 0 for it.
        if (count <= 0) counts.remove(bossId);
        else counts.put(bossId, count);
        setDirty();
    }

    public Optional<Risen> risen(String bossId) {
        return Optional.ofNullable(risen.get(bossId));
    }

    public void setRisen(String bossId, java.util.UUID entity, long since) {
        if (newer()) return;
        // Replaces any earlier entry for this boss id, so a new rise takes over ownership from a
        // previous entity.
        risen.put(bossId, new Risen(entity, since));
        setDirty();
    }

    /** Clear a risen entry; with an {@code owner}, only if it is still that entity's. */
    public void clearRisen(String bossId, @Nullable UUID owner) {
        var current = risen.get(bossId);
        // With an owner, a mismatch keeps the entry: if it holds entity B and the removal of an
        // older entity A passes A, B's entry survives; a null owner clears whatever is stored.
        if (newer() || current == null || (owner != null && !current.boss().equals(owner))) return;
        risen.remove(bossId);
        setDirty();
    }
}
