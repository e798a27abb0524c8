/*
 * Holds all saved lore progress as one immutable record, with a codec in which every top-level
 * field is optional. A save missing keys still decodes, and absent collections come back empty and
 * flags false. Both the codec and build() freeze collections through set() and map(), which copy
 * into insertion-ordered, unmodifiable containers. Changes go through toBuilder(). The Builder
 * copies each collection into a mutable one, its methods edit those copies, and build() freezes
 * them into a new record stamped with SCHEMA. Decoding raises the schema to at least SCHEMA, so
 * newer() can spot saves written by a newer schema.
 */
package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Saved lore state. Versioned value: the codec reads missing fields with defaults. */
public record LoreData(
        int schema,
        Set<String> remains,              // remain keys recovered
        Map<String, String> keepers,      // keeper id -> state
        Set<String> found,                // letter ids surfaced
        Set<String> grace,                // letters already posted as novice grace
        Map<String, Integer> drawn,       // deck id -> high-water draws
        Map<String, Integer> siteKills,   // encounter site id -> kill count
        Set<String> cleared,              // encounter sites verified clear
        Set<String> relit,                // sites lit
        Set<String> atoms,                // knowledge-link imprints stamped so far
        Set<String> scenes,               // scenes already lived
        Map<String, Long> regrow,         // islet -> regrow day
        Map<String, Integer> crates,      // angler -> crate count
        List<FarSite> farSites,           // frontier sites
        Set<String> farVisited,           // frontier sites visited at least once
        boolean atomsSeeded               // atom seeding already ran
) {
    /**
     * Decoding stores max(saved, SCHEMA): a missing or 0 schema reads as 1, while a saved 2 stays
     * 2.
     */
    public static final int SCHEMA = 1;
    /**
     * Equals the number of record components and of codec fields: sixteen.
     */
    public static final int FIELDS = 16;

    // Unmodifiable copies that keep insertion order.
    private static <T> Set<T> set(Set<T> in) {
        // Copying before wrapping means later changes to the caller's set cannot show through, and
        // insertion order is kept.
        return Collections.unmodifiableSet(new LinkedHashSet<>(in));
    }

    /**
     * The same copy-then-wrap rule as set(), applied to maps.
     */
    private static <K, V> Map<K, V> map(Map<K, V> in) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(in));
    }

    /**
     * The set is written as a list. On decode, duplicate entries collapse and the first occurrence
     * keeps its place; encode writes the set back out in its own order.
     */
    private static final Codec<Set<String>> SET = Codec.STRING.listOf().xmap(LinkedHashSet::new, ArrayList::new);

    /**
     * Decoded maps are copied into a LinkedHashMap; encoding passes the map through unchanged.
     */
    private static final Codec<Map<String, String>> STRINGS = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(LinkedHashMap::new, m -> m);

    private static final Codec<Map<String, Integer>> INTS = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(LinkedHashMap::new, m -> m);

    private static final Codec<Map<String, Long>> LONGS = Codec.unboundedMap(Codec.STRING, Codec.LONG)
            .xmap(LinkedHashMap::new, m -> m);

    /**
     * Keys on disk are snake_case, such as "site_kills", "far_sites", "far_visited" and
     * "atoms_seeded". An empty object {} decodes to the same content as empty(): schema 1, every
     * collection empty and atomsSeeded false.
     */
    public static final Codec<LoreData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(LoreData::schema),
            SET.optionalFieldOf("remains", Set.of()).forGetter(LoreData::remains),
            STRINGS.optionalFieldOf("keepers", Map.of()).forGetter(LoreData::keepers),
            SET.optionalFieldOf("found", Set.of()).forGetter(LoreData::found),
            SET.optionalFieldOf("grace", Set.of()).forGetter(LoreData::grace),
            INTS.optionalFieldOf("drawn", Map.of()).forGetter(LoreData::drawn),
            INTS.optionalFieldOf("site_kills", Map.of()).forGetter(LoreData::siteKills),
            SET.optionalFieldOf("cleared", Set.of()).forGetter(LoreData::cleared),
            SET.optionalFieldOf("relit", Set.of()).forGetter(LoreData::relit),
            SET.optionalFieldOf("atoms", Set.of()).forGetter(LoreData::atoms),
            SET.optionalFieldOf("scenes", Set.of()).forGetter(LoreData::scenes),
            LONGS.optionalFieldOf("regrow", Map.of()).forGetter(LoreData::regrow),
            INTS.optionalFieldOf("crates", Map.of()).forGetter(LoreData::crates),
            FarSite.CODEC.listOf().optionalFieldOf("far_sites", List.of()).forGetter(LoreData::farSites),
            SET.optionalFieldOf("far_visited", Set.of()).forGetter(LoreData::farVisited),
            Codec.BOOL.optionalFieldOf("atoms_seeded", false).forGetter(LoreData::atomsSeeded)
    ).apply(i, (schema, remains, keepers, found, grace, drawn, siteKills, cleared, relit, atoms, scenes, regrow,
                crates, farSites, farVisited, atomsSeeded) ->
            new LoreData(Math.max(schema, SCHEMA),
                    set(remains), map(keepers), set(found), set(grace), map(drawn), map(siteKills),
                    set(cleared), set(relit), set(atoms), set(scenes), map(regrow), map(crates),
                    List.copyOf(farSites), set(farVisited), atomsSeeded)));

    /**
     * A fresh save starts with empty immutable collections and the current SCHEMA.
     */
    public static LoreData empty() {
        return new LoreData(SCHEMA, Set.of(), Map.of(), Set.of(), Set.of(), Map.of(), Map.of(), Set.of(),
                Set.of(), Set.of(), Set.of(), Map.of(), Map.of(), List.of(), Set.of(), false);
    }

    /** True when this save was written with a newer schema than this code knows. */
    public boolean newer() {
        // For example, a decoded schema of 2 gives true, and 1 gives false.
        return schema > SCHEMA;
    }

    public Builder toBuilder() {
        // The builder works on copies, so this record stays untouched until build() makes a new
        // one.
        return new Builder(this);
    }

    /** One place on the frontier: which kind, where, how deep, and whether it is placed. */
    public record FarSite(String key, String kind, int x, int y, int z, int ring, boolean placed) {
        /**
         * "key" and "kind" are required, so a site entry missing either fails to decode;
         * coordinates default to 0, ring to 1 and placed to false.
         */
        public static final Codec<FarSite> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(FarSite::key),
                Codec.STRING.fieldOf("kind").forGetter(FarSite::kind),
                Codec.INT.optionalFieldOf("x", 0).forGetter(FarSite::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(FarSite::y),
                Codec.INT.optionalFieldOf("z", 0).forGetter(FarSite::z),
                Codec.INT.optionalFieldOf("ring", 1).forGetter(FarSite::ring),
                Codec.BOOL.optionalFieldOf("placed", false).forGetter(FarSite::placed)
        ).apply(i, FarSite::new));
    }

    /** Mutable copy of the record's collections; build() freezes them again. */
    public static final class Builder {
        private final Set<String> remains, found, grace, cleared, relit, atoms, scenes, farVisited;
        private final Map<String, String> keepers;
        private final Map<String, Integer> drawn, siteKills, crates;
        private final Map<String, Long> regrow;
        private final List<FarSite> farSites;
        private boolean seeded;

        /**
         * Each collection is copied, so edits made through the builder never reach d; the
         * constructor is package-private, so outside code gets a builder only through toBuilder().
         */
        Builder(LoreData d) {
            remains = new LinkedHashSet<>(d.remains);
            found = new LinkedHashSet<>(d.found);
            grace = new LinkedHashSet<>(d.grace);
            cleared = new LinkedHashSet<>(d.cleared);
            relit = new LinkedHashSet<>(d.relit);
            atoms = new LinkedHashSet<>(d.atoms);
            scenes = new LinkedHashSet<>(d.scenes);
            farVisited = new LinkedHashSet<>(d.farVisited);
            keepers = new LinkedHashMap<>(d.keepers);
            drawn = new LinkedHashMap<>(d.drawn);
            siteKills = new LinkedHashMap<>(d.siteKills);
            crates = new LinkedHashMap<>(d.crates);
            regrow = new LinkedHashMap<>(d.regrow);
            farSites = new ArrayList<>(d.farSites);
            seeded = d.atomsSeeded;
        }

        /**
         * Set-backed adders such as this one ignore duplicates, so recording the same key twice
         * changes nothing.
         */
        public Builder remain(String key) {
            remains.add(key);
            return this;
        }

        public Builder found(String id) {
            found.add(id);
            return this;
        }

        public Builder grace(String id) {
            grace.add(id);
            return this;
        }

        /** Sets a keeper state only if none is recorded yet. */
        public Builder keeper(String id, String how) {
            // The first state wins: keeper("k", "alive") then keeper("k", "gone") leaves "alive".
            keepers.putIfAbsent(id, how);
            return this;
        }

        /** Sets a keeper state when none is recorded or the keeper is still 'alive'. */
        public Builder keeperSet(String id, String how) {
            String now = keepers.get(id);
            // Only "alive" can be overwritten: "alive" then "slain" gives "slain", but a later
            // call cannot replace "slain".
            if (now == null || now.equals("alive")) keepers.put(id, how);
            return this;
        }

        /** High-water draw mark: progress is never un-spent. */
        public Builder draw(String deck, int count) {
            // Keeps the larger count: draw("d", 5) then draw("d", 3) leaves 5.
            drawn.merge(deck, count, Math::max);
            return this;
        }

        public Builder kills(String site, int count) {
            // Unlike draw(), this overwrites, so a lower count replaces a higher one.
            siteKills.put(site, count);
            return this;
        }

        public Builder cleared(String site) {
            cleared.add(site);
            return this;
        }

        public Builder relit(String site) {
            relit.add(site);
            return this;
        }

        public Builder atom(String atom) {
            atoms.add(atom);
            return this;
        }

        public Builder scene(String kind) {
            scenes.add(kind);
            return this;
        }

        public Builder regrow(String islet, long day) {
            // Overwrites any earlier day for this islet.
            regrow.put(islet, day);
            return this;
        }

        /** Records how many crates an angler has made. */
        public Builder crate(String angler, int count) {
            // Overwrites the previous count rather than adding to it.
            crates.put(angler, count);
            return this;
        }

        /** Record a frontier site, replacing any entry with the same key. */
        public Builder farSite(FarSite site) {
            // Removing by key before adding keeps one entry per key, and a replaced site moves to
            // the end of the list.
            farSites.removeIf(s -> s.key().equals(site.key()));
            farSites.add(site);
            return this;
        }

        public Builder farVisit(String key) {
            farVisited.add(key);
            return this;
        }

        /** Marks the atom seeding as done. */
        public Builder seeded() {
            // One-way: no builder method sets the flag back to false.
            seeded = true;
            return this;
        }

        public LoreData build() {
            // Every built record carries SCHEMA, and its collections are frozen by the same
            // helpers the codec uses, so built and decoded records behave alike.
            return new LoreData(SCHEMA, set(remains), map(keepers), set(found), set(grace),
                    map(drawn), map(siteKills), set(cleared), set(relit), set(atoms), set(scenes),
                    map(regrow), map(crates), List.copyOf(farSites), set(farVisited), seeded);
        }
    }
}
