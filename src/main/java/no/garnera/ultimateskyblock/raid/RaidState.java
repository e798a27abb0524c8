package no.garnera.ultimateskyblock.raid;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * Persistent raid state: the outpost captain pity counter (per outpost), the raid in progress, the
 * last raid end, per-player omens and the first-free flag. Thin and mutable; saved as {@code raids}.
 */
public class RaidState extends LazyData {

    /**
     * Bump when the stored layout changes; saves carrying a higher value make every guarded setter
     * a no-op.
     */
    public static final int SCHEMA = 1;

    /**
     * Every field but "active" has a default, so a save missing any of them still loads; "active"
     * is absent exactly when no raid is live.
     */
    public static final Codec<RaidState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(s -> s.schema),
            Codec.BOOL.optionalFieldOf("first_free", true).forGetter(s -> s.firstFree),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("outpost_pity", Map.of()).forGetter(s -> s.pity),
            Active.CODEC.optionalFieldOf("active").forGetter(s -> Optional.ofNullable(s.active)),
            Codec.LONG.optionalFieldOf("last_end", -1L).forGetter(s -> s.lastEnd),
            Codec.LONG.optionalFieldOf("last_bottle", -1L).forGetter(s -> s.lastBottle),
            Codec.unboundedMap(Codec.STRING, Omen.CODEC).optionalFieldOf("omens", Map.of()).forGetter(s -> s.omens),
            Codec.INT.optionalFieldOf("won", 0).forGetter(s -> s.won),
            Codec.BOOL.optionalFieldOf("migrated", false).forGetter(s -> s.migrated),
            Codec.BOOL.optionalFieldOf("last_flawless", false).forGetter(s -> s.lastFlawless)
    ).apply(i, (schema, free, pity, active, end, bottle, omens, won, migrated, flawless) ->
            new RaidState(schema, free, pity, active.orElse(null), end, bottle, omens, won, migrated, flawless)));

    /**
     * Saved under the "raids" id; a fresh world starts from the no-argument constructor.
     */
    public static final SavedDataType<RaidState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "raids"),
            RaidState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** The schema version written to disk. A higher value than {@link #SCHEMA} means the data was written by a newer build. */
    private final int schema;

    /** Whether the last raid was flawless. */
    private boolean lastFlawless;

    /** The first-free flag; starts true. */
    private boolean firstFree = true;
    /** Captain pity counter per outpost. */
    private final Map<String, Integer> pity = new HashMap<>();
    /** The live raid, or null. */
    private @Nullable Active active;
    /** When the last raid ended (world ticks), or -1. */
    private long lastEnd = -1L;
    /** Tick of the last bottle, or -1. */
    private long lastBottle = -1L;
    /** Per-player omen state: player uuid -> {@link Omen}. */
    private final Map<String, Omen> omens = new HashMap<>();
    /** Raids won. */
    private int won;
    /** Whether the migration has run. */
    private boolean migrated;

    /**
     * New state is stamped with the current schema, so newer() is false and the setters work.
     */
    public RaidState() {
        schema = SCHEMA;
    }

    // Used by the codec and of(); a missing or non-positive schema counts as the current one.
    private RaidState(int schema, boolean firstFree, Map<String, Integer> pity, @Nullable Active active, long lastEnd, long lastBottle,
                      Map<String, Omen> omens, int won, boolean migrated, boolean lastFlawless) {
        // A stored schema of 0 or below, including the codec default when the field is absent, is
        // read as the current schema, so old saves stay writable.
        this.schema = schema <= 0 ? SCHEMA : schema;
        this.lastFlawless = lastFlawless;
        this.firstFree = firstFree;
        // The maps are copied into the class's own mutable maps, so later changes here never reach
        // the caller's map, even an immutable Map.of().
        this.pity.putAll(pity);
        this.active = active;
        this.lastEnd = lastEnd;
        this.lastBottle = lastBottle;
        this.omens.putAll(omens);
        this.won = won;
        this.migrated = migrated;
    }

    /** Builds state at the current schema, not yet migrated and without a flawless last raid. */
    public static RaidState of(boolean firstFree, Map<String, Integer> pity, @Nullable Active active, long lastEnd, long lastBottle, Map<String, Omen> omens, int won) {
        // Skipping the codec path means schema is always SCHEMA, so the result is always writable.
        return new RaidState(SCHEMA, firstFree, pity, active, lastEnd, lastBottle, omens, won, false, false);
    }

    public static RaidState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /**
     * True when the data was written with a newer schema than this build knows; the setters then
     * change nothing, so data this build did not write is never overwritten.
     */
    public boolean newer() {
        // Only a strictly higher schema blocks writes; equal or lower schemas are written
        // normally.
        return schema > SCHEMA;
    }

    public boolean lastFlawless() {
        return lastFlawless;
    }

    public void setLastFlawless(boolean flawless) {
        if (!newer()) {
            lastFlawless = flawless;
            setDirty();
        }
    }

    public boolean firstFree() {
        return firstFree;
    }

    public void setFirstFree(boolean free) {
        if (newer()) {
            return;
        }
        firstFree = free;
        setDirty();
    }

    public int pity(String outpost) {
        // An outpost never seen has a pity counter of 0.
        return pity.getOrDefault(outpost, 0);
    }

    public void setPity(String outpost, int spawns) {
        if (newer()) {
            return;
        }
        pity.put(outpost, spawns);
        setDirty();
    }

    public @Nullable Active active() {
        return active;
    }

    public void setActive(@Nullable Active active) {
        if (newer()) {
            return;
        }
        this.active = active;
        setDirty();
    }

    public long lastEnd() {
        return lastEnd;
    }

    public void setLastEnd(long tick) {
        if (newer()) {
            return;
        }
        lastEnd = tick;
        setDirty();
    }

    public long lastBottle() {
        return lastBottle;
    }

    public void setLastBottle(long tick) {
        if (newer()) {
            return;
        }
        lastBottle = tick;
        setDirty();
    }

    /**
     * The live map is returned, so changes made through it skip the newer() guard and setDirty().
     */
    public Map<String, Omen> omens() {
        return omens;
    }

    public void putOmen(UUID player, Omen omen) {
        if (newer()) {
            return;
        }
        omens.put(player.toString(), omen);
        setDirty();
    }

    public void removeOmen(UUID player) {
        if (newer()) {
            return;
        }
        // Only a real removal marks the data dirty, so removing an absent player writes nothing.
        if (omens.remove(player.toString()) != null) {
            setDirty();
        }
    }

    /** Total raids won. */
    public int won() {
        return won;
    }

    public void addWon() {
        if (newer()) {
            return;
        }
        won++;
        setDirty();
    }

    /** True once the migration has run. */
    public boolean migrated() {
        return migrated;
    }

    /**
     * Test helper: sets the migration flag directly, even on data from a newer schema.
     */
    public void setMigratedForTest(boolean migrated) {
        // Unlike the other setters this skips the newer() guard.
        this.migrated = migrated;
        setDirty();
    }

    /** Marks the migration done. */
    public void markMigrated() {
        if (newer()) {
            return;
        }
        migrated = true;
        setDirty();
    }

    /**
     * The raid in progress.
     * {@code nextWaveAt} is reset to 0 whenever a new wave's raiders are recorded.
     */
    public record Active(long id, int wave, int level, int crew, long startedAt, long waveStartedAt, long nextWaveAt,
                         List<String> raiders, List<Long> camp, double health,
                         boolean totemPaid, long lastNear, BlockPos centre, List<String> party, List<String> fallen) {

        /**
         * Fields without a default (id, wave, level, crew, started_at, wave_started_at, centre)
         * must be present, or the whole "active" entry fails to decode.
         */
        public static final Codec<Active> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("id").forGetter(Active::id),
                Codec.INT.fieldOf("wave").forGetter(Active::wave),
                Codec.INT.fieldOf("level").forGetter(Active::level),
                Codec.INT.fieldOf("crew").forGetter(Active::crew),
                Codec.LONG.fieldOf("started_at").forGetter(Active::startedAt),
                Codec.LONG.fieldOf("wave_started_at").forGetter(Active::waveStartedAt),
                Codec.LONG.optionalFieldOf("next_wave_at", 0L).forGetter(Active::nextWaveAt),
                Codec.STRING.listOf().optionalFieldOf("raiders", List.of()).forGetter(Active::raiders),
                Codec.LONG.listOf().optionalFieldOf("camp", List.of()).forGetter(Active::camp),
                Codec.DOUBLE.optionalFieldOf("health", 0.0).forGetter(Active::health),
                Codec.BOOL.optionalFieldOf("totem_paid", false).forGetter(Active::totemPaid),
                Codec.LONG.optionalFieldOf("last_near", 0L).forGetter(Active::lastNear),
                BlockPos.CODEC.fieldOf("centre").forGetter(Active::centre),
                Codec.STRING.listOf().optionalFieldOf("party", List.of()).forGetter(Active::party),
                Codec.STRING.listOf().optionalFieldOf("fallen", List.of()).forGetter(Active::fallen))
                .apply(i, Active::new));

        /** The tracked raiders with current health and a fresh wave clock; clears the scheduled next wave. */
        public Active withRaiders(List<String> alive, double health, long waveStartedAt, int wave) {
            // Passing 0 for nextWaveAt drops any pending wave schedule, so recording a wave's
            // raiders always ends with nothing scheduled.
            return new Active(id, wave, level, crew, startedAt, waveStartedAt, 0L, alive, camp, health, totemPaid, lastNear, centre, party, fallen);
        }

        public Active withCamp(List<Long> camp) {
            return new Active(id, wave, level, crew, startedAt, waveStartedAt, nextWaveAt, raiders, camp, health, totemPaid, lastNear, centre, party, fallen);
        }

        public Active withTotemPaid() {
            return new Active(id, wave, level, crew, startedAt, waveStartedAt, nextWaveAt, raiders, camp, health, true, lastNear, centre, party, fallen);
        }

        public Active withNext(long nextWaveAt) {
            return new Active(id, wave, level, crew, startedAt, waveStartedAt, nextWaveAt, raiders, camp, health, totemPaid, lastNear, centre, party, fallen);
        }

        public Active withFallen(List<String> fallen) {
            return new Active(id, wave, level, crew, startedAt, waveStartedAt, nextWaveAt, raiders, camp, health, totemPaid, lastNear, centre, party, fallen);
        }

        public Active withNear(long lastNear) {
            return new Active(id, wave, level, crew, startedAt, waveStartedAt, nextWaveAt, raiders, camp, health, totemPaid, lastNear, centre, party, fallen);
        }
    }

    /** A player's omen: valid until {@code until}, at {@code level}, with a {@code waiting} flag. */
    public record Omen(long until, int level, boolean waiting) {

        /**
         * Omens are keyed by the player's UUID string in RaidState; "waiting" defaults to false
         * for older entries.
         */
        public static final Codec<Omen> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("until").forGetter(Omen::until),
                Codec.INT.fieldOf("level").forGetter(Omen::level),
                Codec.BOOL.optionalFieldOf("waiting", false).forGetter(Omen::waiting))
                .apply(i, Omen::new));
    }
}
