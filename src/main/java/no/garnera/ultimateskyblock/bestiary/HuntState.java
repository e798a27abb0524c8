/*
 * Per-world saved data, stored on the overworld and encoded by CODEC: the grudges list, an
 * optional red moon record and each player's hunt marks keyed by UUID string. Grudge and Moon are
 * immutable records, so a change is made by building a copy and storing it through setGrudge or
 * setMoon. Every mutator calls setDirty so the change gets saved. Marks are never stored below
 * zero: addMarks clamps at zero, and spendMarks refuses when the player is short.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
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

import org.jspecify.annotations.Nullable;

/**
 * World state for the hunt: the grudges held, the red moon's record, and each player's hunt marks.
 */
public class HuntState extends LazyData {
    /**
     * A grudge: the fallen ghost, the kind that killed it, where and when, an optional bane, and
     * whether and how it has been avenged.
     */
    public record Grudge(UUID ghost, String name, String kind,
                         Optional<UUID> bane, long day, BlockPos pos, String dimension,
                         Optional<String> avengedBy, long avengedDay, boolean halfWake) {
        /**
         * bane and avenged_by may be absent, and avenged_day and half_wake fall back to 0 and
         * false, so data without these fields still decodes.
         */
        static final Codec<Grudge> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("ghost").forGetter(Grudge::ghost),
                Codec.STRING.fieldOf("name").forGetter(Grudge::name),
                Codec.STRING.fieldOf("kind").forGetter(Grudge::kind),
                UUIDUtil.CODEC.optionalFieldOf("bane").forGetter(Grudge::bane),
                Codec.LONG.fieldOf("day").forGetter(Grudge::day),
                BlockPos.CODEC.fieldOf("pos").forGetter(Grudge::pos),
                Codec.STRING.fieldOf("dimension").forGetter(Grudge::dimension),
                Codec.STRING.optionalFieldOf("avenged_by").forGetter(Grudge::avengedBy),
                Codec.LONG.optionalFieldOf("avenged_day", 0L).forGetter(Grudge::avengedDay),
                Codec.BOOL.optionalFieldOf("half_wake", false).forGetter(Grudge::halfWake)
        ).apply(i, Grudge::new));

        /** Whether the grudge is still unavenged. */
        public boolean open() {
            // A grudge counts as open until it records who avenged it.
            return avengedBy.isEmpty();
        }

        /** A copy with a different bane. */
        Grudge withBane(Optional<UUID> mob) {
            // The bane is the only field that changes in the copy.
            return new Grudge(ghost, name, kind, mob, day, pos, dimension, avengedBy, avengedDay, halfWake);
        }

        Grudge avenged(String by, long on, boolean half) {
            // Fills in the avenger, the day and the half flag; ghost, kind, place and bane are
            // kept.
            return new Grudge(ghost, name, kind, bane, day, pos, dimension, Optional.of(by), on, half);
        }

        Grudge woken() {
            // Clears only halfWake; the grudge stays avenged.
            return new Grudge(ghost, name, kind, bane, day, pos, dimension, avengedBy, avengedDay, false);
        }
    }

    /** The red moon's schedule and record; {@code survivedOnce} sets the bell's later price. */
    public record Moon(long next, long announced, long elites, boolean died, long lived,
                       boolean survivedOnce, long bellNight) {
        /**
         * Only next is required; the other fields default, with bell_night starting at -100 when
         * absent.
         */
        static final Codec<Moon> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("next").forGetter(Moon::next),
                Codec.LONG.optionalFieldOf("announced", 0L).forGetter(Moon::announced),
                Codec.LONG.optionalFieldOf("elites", 0L).forGetter(Moon::elites),
                Codec.BOOL.optionalFieldOf("died", false).forGetter(Moon::died),
                Codec.LONG.optionalFieldOf("lived", 0L).forGetter(Moon::lived),
                Codec.BOOL.optionalFieldOf("survived_once", false).forGetter(Moon::survivedOnce),
                Codec.LONG.optionalFieldOf("bell_night", -100L).forGetter(Moon::bellNight)
        ).apply(i, Moon::new));
    }

    /**
     * All three fields are optional and default to empty, and a null moon is written as an absent
     * field.
     */
    public static final Codec<HuntState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Grudge.CODEC.listOf().optionalFieldOf("grudges", java.util.List.of()).forGetter(s -> s.grudges),
            Moon.CODEC.optionalFieldOf("moon").forGetter(s -> java.util.Optional.ofNullable(s.moon)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("marks", Map.of()).forGetter(s -> s.marks)
    ).apply(i, (grudges, moon, marks) -> new HuntState(grudges, moon, marks)));
    /**
     * New worlds start from the no-argument constructor: no grudges, no moon and no marks.
     */
    public static final SavedDataType<HuntState> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "hunt"), HuntState::new,
                    CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final List<Grudge> grudges;
    private Moon moon;
    private final Map<String, Integer> marks;

    public HuntState() {
        this(List.of(), Optional.empty(), Map.of());
    }

    private HuntState(List<Grudge> grudges, Optional<Moon> moon, Map<String, Integer> marks) {
        // Copied into mutable collections because the inputs, such as List.of() and Map.of() from
        // the default constructor, may be immutable.
        this.grudges = new ArrayList<>(grudges);
        this.moon = moon.orElse(null);
        this.marks = new HashMap<>(marks);
    }

    /**
     * The same instance is returned for every dimension, since it is stored on the overworld.
     */
    public static HuntState get(MinecraftServer server) {
        return lazyOverworld(server, TYPE);
    }

    public List<Grudge> grudges() {
        // The snapshot keeps the list order, so an index taken from it can be passed to setGrudge.
        return List.copyOf(grudges);
    }

    void addGrudge(Grudge grudge) {
        grudges.add(grudge);
        setDirty();
    }

    /**
     * The index must come from the current list order; one outside the list throws.
     */
    void setGrudge(int index, Grudge grudge) {
        grudges.set(index, grudge);
        setDirty();
    }

    /**
     * Null until setMoon is first called or a moon is loaded.
     */
    public @Nullable Moon moon() {
        return moon;
    }

    public void setMoon(Moon moon) {
        this.moon = moon;
        setDirty();
    }

    public int marks(UUID player) {
        // A player with no entry has 0 marks.
        return marks.getOrDefault(player.toString(), 0);
    }

    /** Adjusts a player's marks; returns the new total. */
    public int addMarks(UUID player, int amount) {
        // E.g. 3 marks plus -5 stores and returns 0, not -2.
        int now = Math.max(0, marks(player) + amount);
        marks.put(player.toString(), now);
        setDirty();
        return now;
    }

    /** Spends marks: returns false (and spends nothing) when the player is short. */
    public boolean spendMarks(UUID player, int amount) {
        // E.g. 6 marks against a cost of 8 returns false and leaves the 6 untouched.
        if (marks(player) < amount) {
            return false;
        }
        addMarks(player, -amount);
        return true;
    }
}
