/*
 * Keeps the Eater's saved world state in one immutable record, with a Mojang Codec that reads and
 * writes it. Decoding fills any missing field with a default and raises the schema to at least
 * SCHEMA. It also copies each collection into an unmodifiable, order-keeping wrapper. The Builder
 * gives a mutable copy of a record, and build() wraps the collections the same way. loadedStage
 * maps a stored stage name to the stage a loaded record resumes in. The nested Eaten, Egg and Rock
 * records each carry their own codec with defaulted fields.
 */
package no.garnera.ultimateskyblock.eater;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The Eater's world state in one CODEC-backed record. Stage and phase values
 * are stored as their enum names; every collection is re-wrapped
 * unmodifiable.
 */
public record EaterData(int schema, String stage, List<String> heard, List<String> page, Set<String> children,
        Map<String, Long> nights, Optional<Eaten> eaten, Egg egg, Optional<Rock> rock, int fights, int dragons,
        Set<String> letters, Set<String> endSeen) {
    /** The schema number this build writes. */
    public static final int SCHEMA = 1;
    /** The top-level field count. */
    public static final int FIELDS = 13;

    private static final Codec<List<String>> LIST = Codec.STRING.listOf();
    /**
     * Sets are stored as plain lists. Decoding feeds the list into a LinkedHashSet, so first-seen
     * order is kept and repeated entries collapse: ["a","b","a"] decodes to {a,b}. Encoding writes
     * the set back out in iteration order.
     */
    private static final Codec<Set<String>> SET = Codec.STRING.listOf()
            .xmap(LinkedHashSet::new, ArrayList::new);
    /**
     * The decoded map is copied into a LinkedHashMap so entries keep their order. The encode side
     * passes the map through unchanged.
     */
    private static final Codec<Map<String, Long>> LONGS =
            Codec.unboundedMap(Codec.STRING, Codec.LONG).xmap(LinkedHashMap::new, m -> m);

    /**
     * Every key is optional, so a partial or empty blob still decodes; eaten and rock become
     * Optional.empty when absent. A blob with no schema reads as 0 and Math.max lifts it to
     * SCHEMA. A higher number is kept, so newer() can flag it: schema 3 stays 3.
     */
    public static final Codec<EaterData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(EaterData::schema),
            Codec.STRING.optionalFieldOf("stage", Eater.Stage.UNHEARD.name()).forGetter(EaterData::stage),
            LIST.optionalFieldOf("heard", List.of()).forGetter(EaterData::heard),
            LIST.optionalFieldOf("page", List.of()).forGetter(EaterData::page),
            SET.optionalFieldOf("children", Set.of()).forGetter(EaterData::children),
            LONGS.optionalFieldOf("nights", Map.of()).forGetter(EaterData::nights),
            Eaten.CODEC.optionalFieldOf("eaten").forGetter(EaterData::eaten),
            Egg.CODEC.optionalFieldOf("egg", Egg.NONE).forGetter(EaterData::egg),
            Rock.CODEC.optionalFieldOf("rock").forGetter(EaterData::rock),
            Codec.INT.optionalFieldOf("fights", 0).forGetter(EaterData::fights),
            Codec.INT.optionalFieldOf("dragons", 0).forGetter(EaterData::dragons),
            SET.optionalFieldOf("letters", Set.of()).forGetter(EaterData::letters),
            SET.optionalFieldOf("end_seen", Set.of()).forGetter(EaterData::endSeen)
    ).apply(i, (schema, stage, heard, page, children, nights, eaten, egg, rock, fights, dragons, letters, endSeen) ->
            new EaterData(Math.max(schema, SCHEMA), stage, list(heard), list(page), set(children), map(nights),
                    eaten, egg, rock, fights, dragons, set(letters), set(endSeen))));

    /**
     * Copies before wrapping, so later changes to the caller's list do not show through the
     * record.
     */
    private static <T> List<T> list(List<T> in) {
        return Collections.unmodifiableList(new ArrayList<>(in));
    }

    /**
     * LinkedHashSet keeps the input's iteration order in the copy.
     */
    private static <T> Set<T> set(Set<T> in) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(in));
    }

    private static <K, V> Map<K, V> map(Map<K, V> in) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(in));
    }

    /** A fresh record: UNHEARD, with nothing recorded. */
    public static EaterData empty() {
        // The empty collections and Optional.empty() are immutable as they stand, so no extra
        // wrapping is needed.
        return new EaterData(SCHEMA, Eater.Stage.UNHEARD.name(), List.of(), List.of(), Set.of(), Map.of(),
                Optional.empty(), Egg.NONE, Optional.empty(), 0, 0, Set.of(), Set.of());
    }

    /**
     * The stage a loaded record wakes in: FIGHT becomes ANSWERED, an unknown
     * stored name becomes UNHEARD, anything else stays.
     */
    public static Eater.Stage loadedStage(EaterData data) {
        // Enum.valueOf matches names exactly and throws IllegalArgumentException otherwise. So
        // "FIGHT" gives ANSWERED, "HEARD" stays HEARD, and "fight" or "BOGUS" gives UNHEARD.
        try {
            Eater.Stage stage = Eater.Stage.valueOf(data.stage());
            return stage == Eater.Stage.FIGHT ? Eater.Stage.ANSWERED : stage;
        } catch (IllegalArgumentException unknown) {
            return Eater.Stage.UNHEARD;
        }
    }

    /** True when the blob was written by a newer schema. */
    public boolean newer() {
        // Only a decoded record can exceed SCHEMA, because empty() and build() always write SCHEMA
        // itself.
        return schema > SCHEMA;
    }

    public Builder toBuilder() {
        // Edits to the returned Builder leave this record untouched; nothing changes until build()
        // makes a new one.
        return new Builder(this);
    }

    /** An eaten position with its phase and layer. */
    public record Eaten(int x, int y, int z, String phase, int layer) {
        /**
         * Missing coordinates default to 0 and a missing phase to "PLACED".
         */
        public static final Codec<Eaten> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("x", 0).forGetter(Eaten::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Eaten::y),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Eaten::z),
                Codec.STRING.optionalFieldOf("phase", "PLACED").forGetter(Eaten::phase),
                Codec.INT.optionalFieldOf("layer", 0).forGetter(Eaten::layer)
        ).apply(i, Eaten::new));
    }

    /** The Egg's state and attempt count. */
    public record Egg(String state, int attempts) {
        /**
         * NONE is the default egg for both CODEC and empty().
         */
        public static final Egg NONE = new Egg("NONE", 0);
        public static final Codec<Egg> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("state", "NONE").forGetter(Egg::state),
                Codec.INT.optionalFieldOf("attempts", 0).forGetter(Egg::attempts)
        ).apply(i, Egg::new));
    }

    /** The rock's bounds and deck height. */
    public record Rock(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int deckY, boolean grown,
            boolean gaveBack) {
        /**
         * Keys are snake_case while the accessors are camelCase. Each missing bound reads as 0 and
         * each missing flag as false.
         */
        public static final Codec<Rock> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min_x", 0).forGetter(Rock::minX),
                Codec.INT.optionalFieldOf("min_y", 0).forGetter(Rock::minY),
                Codec.INT.optionalFieldOf("min_z", 0).forGetter(Rock::minZ),
                Codec.INT.optionalFieldOf("max_x", 0).forGetter(Rock::maxX),
                Codec.INT.optionalFieldOf("max_y", 0).forGetter(Rock::maxY),
                Codec.INT.optionalFieldOf("max_z", 0).forGetter(Rock::maxZ),
                Codec.INT.optionalFieldOf("deck_y", 0).forGetter(Rock::deckY),
                Codec.BOOL.optionalFieldOf("grown", false).forGetter(Rock::grown),
                Codec.BOOL.optionalFieldOf("gave_back", false).forGetter(Rock::gaveBack)
        ).apply(i, Rock::new));
    }

    /**
     * Fluent copy-with-change, e.g. {@code b -> b.stage(Eater.Stage.GONE).egg(Egg.NONE)}.
     * Collection setters store defensive copies.
     */
    public static final class Builder {
        /**
         * Mutable working copies of every field except schema, which build() always sets to
         * SCHEMA.
         */
        private String stage;
        private List<String> heard;
        private List<String> page;
        private Set<String> children;
        private Map<String, Long> nights;
        private Optional<Eaten> eaten;
        private Egg egg;
        private Optional<Rock> rock;
        private int fights;
        private int dragons;
        private Set<String> letters;
        private Set<String> endSeen;

        /**
         * Collections are copied so builder edits never reach the source record. Optionals and the
         * Egg are shared as they stand, since they are immutable values.
         */
        Builder(EaterData d) {
            this.stage = d.stage;
            this.heard = new ArrayList<>(d.heard);
            this.page = new ArrayList<>(d.page);
            this.children = new LinkedHashSet<>(d.children);
            this.nights = new LinkedHashMap<>(d.nights);
            this.eaten = d.eaten;
            this.egg = d.egg;
            this.rock = d.rock;
            this.fights = d.fights;
            this.dragons = d.dragons;
            this.letters = new LinkedHashSet<>(d.letters);
            this.endSeen = new LinkedHashSet<>(d.endSeen);
        }

        /**
         * Stores any string as given. A name that matches no Stage later reads as UNHEARD through
         * Eater.stage and loadedStage.
         */
        public Builder stage(String stage) {
            this.stage = stage;
            return this;
        }

        /**
         * Stores the enum's name, the form CODEC writes and loadedStage parses back.
         */
        public Builder stage(Eater.Stage stage) {
            this.stage = stage.name();
            return this;
        }

        public Builder heard(List<String> heard) {
            this.heard = new ArrayList<>(heard);
            return this;
        }

        public Builder page(List<String> page) {
            this.page = new ArrayList<>(page);
            return this;
        }

        public Builder children(Set<String> children) {
            this.children = new LinkedHashSet<>(children);
            return this;
        }

        public Builder nights(Map<String, Long> nights) {
            this.nights = new LinkedHashMap<>(nights);
            return this;
        }

        /**
         * Passing null clears the eaten spot to Optional.empty rather than storing null.
         */
        public Builder eaten(Eaten eaten) {
            this.eaten = Optional.ofNullable(eaten);
            return this;
        }

        public Builder egg(Egg egg) {
            this.egg = egg;
            return this;
        }

        /**
         * Null clears the rock the same way.
         */
        public Builder rock(Rock rock) {
            this.rock = Optional.ofNullable(rock);
            return this;
        }

        public Builder fights(int fights) {
            this.fights = fights;
            return this;
        }

        public Builder dragons(int dragons) {
            this.dragons = dragons;
            return this;
        }

        public Builder letters(Set<String> letters) {
            this.letters = new LinkedHashSet<>(letters);
            return this;
        }

        public Builder endSeen(Set<String> endSeen) {
            this.endSeen = new LinkedHashSet<>(endSeen);
            return this;
        }

        /**
         * Always stamps SCHEMA, so a record decoded from a newer schema comes back at SCHEMA after
         * a builder round-trip, and newer() turns false. Collections are wrapped read-only again
         * here.
         */
        public EaterData build() {
            return new EaterData(SCHEMA, stage, list(heard), list(page), set(children), map(nights),
                    eaten, egg, rock, fights, dragons, set(letters), set(endSeen));
        }
    }
}
