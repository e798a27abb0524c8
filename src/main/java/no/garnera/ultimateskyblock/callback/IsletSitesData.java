package no.garnera.ultimateskyblock.callback;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Every known islet, so a bell can answer for one that has never been within render distance. */
public record IsletSitesData(
        int schema,
        List<Site> sites,
        Set<String> signalled,
        Set<String> cached,
        String first
) {
    /**
     * Builders always write this schema.
     */
    public static final int SCHEMA = 1;
    /** Number of fields in this record. */
    public static final int FIELDS = 5;

    /** A string set stored as a list, keeping insertion order. */
    private static final Codec<Set<String>> SET = Codec.STRING.listOf()
            .xmap(LinkedHashSet::new, ArrayList::new);

    public static final Codec<IsletSitesData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(IsletSitesData::schema),
            Site.CODEC.listOf().optionalFieldOf("sites", List.of()).forGetter(IsletSitesData::sites),
            SET.optionalFieldOf("signalled", Set.of()).forGetter(IsletSitesData::signalled),
            SET.optionalFieldOf("cached", Set.of()).forGetter(IsletSitesData::cached),
            Codec.STRING.optionalFieldOf("first", "").forGetter(IsletSitesData::first)
    ).apply(i, (schema, sites, signalled, cached, first) -> new IsletSitesData(Math.max(schema, SCHEMA),
            List.copyOf(sites), Collections.unmodifiableSet(new LinkedHashSet<>(signalled)),
            Collections.unmodifiableSet(new LinkedHashSet<>(cached)), first)));

    public static IsletSitesData empty() {
        return new IsletSitesData(SCHEMA, List.of(), Set.of(), Set.of(), "");
    }

    /** True for data saved with a later schema; such data is never rewritten by this version. */
    public boolean newer() {
        // With schema 2 against SCHEMA 1, update leaves the data unchanged.
        return schema > SCHEMA;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /** @param id {@code <dimension>:<chunkX>,<chunkZ>} — the id a generation start would carry. */
    public record Site(String id, String kind, int x, int y, int z, Optional<BoundingBox> box, boolean estimated) {
        /**
         * id is the only required field. A missing kind or coordinate decodes as an empty string
         * or 0, and a missing estimated flag decodes as false.
         */
        public static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Site::id),
                Codec.STRING.optionalFieldOf("kind", "").forGetter(Site::kind),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Site::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Site::y),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Site::z),
                // the box is stored only when generation supplied it; estimated sites have none.
                BoundingBox.CODEC.optionalFieldOf("box").forGetter(Site::box),
                Codec.BOOL.optionalFieldOf("estimated", false).forGetter(Site::estimated)
        ).apply(i, Site::new));
    }

    public static final class Builder {
        private final List<Site> sites;
        private final Set<String> signalled;
        private final Set<String> cached;
        private String first;

        Builder(IsletSitesData d) {
            sites = new ArrayList<>(d.sites);
            signalled = new LinkedHashSet<>(d.signalled);
            cached = new LinkedHashSet<>(d.cached);
            first = d.first;
        }

        /** Store a newly found islet, replacing any site with the same id. */
        public Builder site(Site site) {
            // The old entry is removed and the new one appended, so a replaced site moves to the
            // end of the list.
            sites.removeIf(s -> s.id().equals(site.id()));
            sites.add(site);
            return this;
        }

        public Builder signalled(Set<String> ids) {
            // This replaces the whole set; ids not passed in are dropped.
            signalled.clear();
            signalled.addAll(ids);
            return this;
        }

        public Builder cached(Set<String> ids) {
            // This replaces the whole set; ids not passed in are dropped.
            cached.clear();
            cached.addAll(ids);
            return this;
        }

        public Builder signal(String id) {
            signalled.add(id);
            return this;
        }

        public Builder cache(String id) {
            cached.add(id);
            return this;
        }

        /** Set the id stored as the first islet. */
        public Builder first(String id) {
            first = id;
            return this;
        }

        public IsletSitesData build() {
            // Every build writes the current SCHEMA, whatever schema the source data had.
            return new IsletSitesData(SCHEMA, List.copyOf(sites),
                    Collections.unmodifiableSet(new LinkedHashSet<>(signalled)),
                    Collections.unmodifiableSet(new LinkedHashSet<>(cached)), first);
        }
    }
}
