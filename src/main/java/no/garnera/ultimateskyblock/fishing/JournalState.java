package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * The Void Journal: one page per player, kept in memory and saved as SavedData.
 * Every write goes through {@code edit(player)}, which marks the data dirty.
 */
public class JournalState extends LazyData {

    /** A player's page: counts, grades, records, pity, hints, legends, debts and mutations. */
    public static final class Page {
        /**
         * Field keys are the save format: renaming one silently drops that data on load. Mutations
         * are written sorted, so the same set always saves as the same list.
         */
        static final Codec<Page> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counts", Map.of()).forGetter(p -> p.counts),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("best", Map.of()).forGetter(p -> p.best),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("grades", Map.of()).forGetter(p -> p.grades),
            Codec.INT.optionalFieldOf("since_trophy", 0).forGetter(p -> p.sinceTrophy),
            Codec.INT.optionalFieldOf("since_mythic", 0).forGetter(p -> p.sinceMythic),
            Codec.BOOL.optionalFieldOf("first_cast", false).forGetter(p -> p.firstCast),
            Codec.INT.optionalFieldOf("hints", 0).forGetter(p -> p.hints),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("best_day", Map.of()).forGetter(p -> p.bestDay),
            Codec.STRING.optionalFieldOf("name", "").forGetter(p -> p.name),
            Codec.unboundedMap(Codec.STRING, Landed.CODEC).optionalFieldOf("legends", Map.of()).forGetter(p -> p.legends),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("legend_retries", Map.of()).forGetter(p -> p.owed),
            GlobalPos.CODEC.optionalFieldOf("fell").forGetter(p -> java.util.Optional.ofNullable(p.fell)),
            Codec.STRING.listOf().optionalFieldOf("mutations", List.of()).forGetter(p -> p.mutations.stream().sorted().toList()),
            Codec.INT.optionalFieldOf("reeled", 0).forGetter(p -> p.reeled)
        ).apply(i, Page::new));

        /**
         * Keyed by species id; absent means zero, which every reader treats as the default.
         */
        private final Map<String, Integer> counts;
        private final Map<String, Integer> best;
        /**
         * Per species, a bitmask with bit grade.ordinal() set for each grade ever landed;
         * reordering Grade changes what saved masks mean.
         */
        private final Map<String, Integer> grades;
        private int sinceTrophy;
        private int sinceMythic;
        private boolean firstCast;
        /**
         * An int holds 32 bits, so Tug must stay under 32 constants, and its order must stay
         * fixed, or saved hints shift.
         */
        private int hints; // bit per Tug.ordinal()
        private int reeled; // bit per Tug.ordinal() reeled
        private final Map<String, Integer> bestDay;
        private String name;
        /**
         * Keyed by Legend id; the land method keeps each id on at most one page.
         */
        private final Map<String, Landed> legends;
        // legend id -> retries still owed against this player
        private final Map<String, Integer> owed;
        private @Nullable GlobalPos fell;
        /**
         * Mutations of pages loaded from a save are kept in a HashSet, so duplicates collapse and
         * a repeated mutated call returns false.
         */
        private final Set<String> mutations; // "species:mutation"

        Page() {
            this(Map.of(), Map.of(), Map.of(), 0, 0, false, 0, Map.of(), "", Map.of(), Map.of(), Optional.empty(), List.of(), 0);
        }

        /**
         * Every collection is copied into a mutable one, since codec-decoded and Map.of defaults
         * are immutable and edits would throw.
         */
        private Page(Map<String, Integer> counts, Map<String, Integer> best, Map<String, Integer> grades,
                     int sinceTrophy, int sinceMythic, boolean firstCast, int hints, Map<String, Integer> bestDay,
                     String name, Map<String, Landed> legends, Map<String, Integer> owed, Optional<GlobalPos> fell,
                     List<String> mutations, int reeled) {
            this.reeled = reeled;
            this.mutations = new HashSet<>(mutations);
            this.legends = new HashMap<>(legends);
            this.owed = new HashMap<>(owed);
            this.fell = fell.orElse(null);
            this.bestDay = new HashMap<>(bestDay);
            this.name = name;
            this.counts = new HashMap<>(counts);
            this.best = new HashMap<>(best);
            this.grades = new HashMap<>(grades);
            this.sinceTrophy = sinceTrophy;
            this.sinceMythic = sinceMythic;
            this.firstCast = firstCast;
            this.hints = hints;
        }

        public int count(String species) { return counts.getOrDefault(species, 0); }
        public int best(String species) { return best.getOrDefault(species, 0); }
        public int bestDay(String species) { return bestDay.getOrDefault(species, 0); }
        public int grades(String species) { return grades.getOrDefault(species, 0); }
        public Map<String, Integer> counts() { return Collections.unmodifiableMap(counts); }
        public int sinceTrophy() { return sinceTrophy; }
        public int sinceMythic() { return sinceMythic; }
        /** Whether this player's first cast has been made. */
        public boolean firstCast() { return firstCast; }

        /** How many distinct tug kinds this player has reeled. */
        public int reeledKinds() { return Integer.bitCount(reeled); }

        public boolean hinted(Tug tug) { return (hints & (1 << tug.ordinal())) != 0; }
        public Map<String, Landed> legends() { return Collections.unmodifiableMap(legends); }

        /** The mutation bits earned on this species (bit per {@link MutationRules#ids()} slot). */
        public int mutations(String species) {
            int bits = 0;
            var ids = no.garnera.ultimateskyblock.fishing.MutationRules.ids();
            // Bit i follows the position in MutationRules.ids(), so reordering that list changes
            // every returned mask without changing what is stored.
            for (int i = 0; i < ids.size(); i++) if (mutations.contains(species + ":" + ids.get(i))) bits |= 1 << i;
            return bits;
        }

        public java.util.Optional<GlobalPos> fell() { return java.util.Optional.ofNullable(fell); }
    }

    /** A landed legend's record: the day, the name, and who watched. */
    public record Landed(int day, String name, List<String> witnesses) {
        static final Codec<Landed> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("day").forGetter(Landed::day),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Landed::name),
            Codec.STRING.listOf().optionalFieldOf("witnesses", List.of()).forGetter(Landed::witnesses)
        ).apply(i, Landed::new));
    }

    /**
     * Pages are keyed by UUID string; keys that don't parse are kept, but players skips them and
     * crewRecord or legend would throw on them.
     */
    public static final Codec<JournalState> CODEC = Codec.unboundedMap(Codec.STRING, Page.CODEC)
        .xmap(JournalState::new, s -> s.pages);

    public static final SavedDataType<JournalState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "void_journal"),
        JournalState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<String, Page> pages;

    public JournalState() { this(Map.of()); }

    private JournalState(Map<String, Page> pages) { this.pages = new HashMap<>(pages); }

    public static JournalState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** Every player who owns a page. */
    public java.util.Set<UUID> players() {
        java.util.Set<UUID> out = new java.util.HashSet<>();
        for (String key : pages.keySet()) {
            // Malformed keys are skipped rather than failing the whole set.
            try { out.add(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    /**
     * Read-only: a missing player gets a fresh, unstored page, so changes made through it are
     * never saved and the data isn't marked dirty.
     */
    public Page of(UUID player) {
        Page p = pages.get(player.toString());
        return p != null ? p : new Page();
    }

    /**
     * Marks dirty before anything changes, so any caller that mutates the returned page gets
     * saved.
     */
    private Page edit(UUID player) {
        setDirty();
        return pages.computeIfAbsent(player.toString(), k -> new Page());
    }

    /** The crew-wide best for a species: who holds it, under what name, its size and day. */
    public record CrewRecord(UUID holder, String name, int size, int day) {}

    public boolean caught(UUID player, String species, Grade grade, int size) {
        return caught(player, "", species, grade, size, 0);
    }

    /** Record a catch. {@code true} when its size beats the crew-wide record for the species. */
    public boolean caught(UUID player, String name, String species, Grade grade, int size, int day) {
        // Read before the edit, or this catch's own size would already count as the crew record
        // and the result would never be true.
        CrewRecord before = crewRecord(species);
        Page p = edit(player);
        if (!name.isEmpty()) p.name = name;
        p.counts.merge(species, 1, Integer::sum);
        if (size > p.best(species)) {
            p.best.put(species, size);
            p.bestDay.put(species, day);
        }
        // ORs this grade's bit in; e.g. a mask of 0b001 plus a grade of ordinal 2 gives 0b101.
        p.grades.merge(species, 1 << grade.ordinal(), (a, b) -> a | b);
        // Each pity counter resets on its grade (TROPHY or above for the first) and counts up by
        // one otherwise.
        p.sinceTrophy = grade.ordinal() >= Grade.TROPHY.ordinal() ? 0 : p.sinceTrophy + 1;
        p.sinceMythic = grade == Grade.MYTHIC ? 0 : p.sinceMythic + 1;
        // A strict beat: equalling the record, or a size of zero or less, never counts.
        return size > 0 && (before == null || size > before.size);
    }
    /** Land a mutation on someone's species. {@code true} when newly earned. */
    public boolean mutated(UUID player, String species, String mutation) {
        boolean added = edit(player).mutations.add(species + ":" + mutation);
        setDirty();
        return added;
    }

    /** The crew-wide best for a species: the largest size any page holds, earliest day
     * winning ties. */
    public @Nullable CrewRecord crewRecord(String species) {
        CrewRecord best = null;
        for (var entry : pages.entrySet()) {
            Page p = entry.getValue();
            int size = p.best(species), day = p.bestDay(species);
            if (size <= 0) continue;
            // Ties go to the earlier day; on an equal day the first page iterated wins, which
            // HashMap order leaves unspecified.
            if (best == null || size > best.size || (size == best.size && day < best.day)) {
                best = new CrewRecord(UUID.fromString(entry.getKey()), p.name, size, day);
            }
        }
        return best;
    }

    /** Whether any page has ever caught this species. */
    public boolean crewCaught(String species) {
        for (Page p : pages.values()) if (p.count(species) > 0) return true;
        return false;
    }

    public void setFirstCast(UUID player, boolean made) { edit(player).firstCast = made; }

    /** Note a tug kind reeled; returns how many distinct kinds this player has reeled. */
    public int reeled(UUID player, Tug tug) {
        Page p = edit(player);
        p.reeled |= 1 << tug.ordinal();
        return p.reeledKinds();
    }

    /** Mark a hint shown; {@code true} only the first time per tug. */
    public boolean hint(UUID player, Tug tug) {
        // Checked through of first, so a repeat call neither creates a page nor marks the data
        // dirty.
        if (of(player).hinted(tug)) return false;
        edit(player).hints |= 1 << tug.ordinal();
        return true;
    }

    /** Who landed this legend id, if anyone. */
    public @Nullable LandedBy legend(String legend) {
        for (var entry : pages.entrySet()) {
            Landed l = entry.getValue().legends.get(legend);
            if (l != null) return new LandedBy(UUID.fromString(entry.getKey()), l);
        }
        return null;
    }
    public record LandedBy(UUID holder, Landed landed) {}

    /** Record a landed legend; {@code false} if someone already holds it. Landing clears
     * every player's retries owed for it. */
    public boolean land(UUID player, String legend, Landed landed) {
        // Only one holder per legend across every page.
        if (legend(legend) != null) return false;
        edit(player).legends.put(legend, landed);
        // Retries owed on a landed legend are dropped from all players.
        for (Page p : pages.values()) p.owed.remove(legend);
        setDirty();
        return true;
    }

    /** Total retries owed against this legend across all players. */
    public int owed(String legend) {
        int n = 0;
        for (Page p : pages.values()) n += p.owed.getOrDefault(legend, 0);
        return n;
    }

    /** Set {@code player}'s retries for this legend, clearing them for everyone else.
     * Zero or less leaves no entry. */
    public void owe(UUID player, String legend, int retries) {
        // Clearing every page first keeps at most one player owing a given legend.
        for (Page p : pages.values()) p.owed.remove(legend);
        if (retries > 0) edit(player).owed.put(legend, retries);
        setDirty();
    }

    /** Take one retry of {@code legend} off whoever owes it, if anyone; {@code true} on success. */
    public boolean takeOwed(String legend) {
        // Takes from the first owing page in HashMap iteration order; given the owe rule, that is
        // normally the only one.
        for (Page p : pages.values()) {
            int n = p.owed.getOrDefault(legend, 0);
            if (n > 0) {
                if (n == 1) p.owed.remove(legend); else p.owed.put(legend, n - 1);
                setDirty();
                return true;
            }
        }
        return false;
    }

    public void setFell(UUID player, GlobalPos where) { edit(player).fell = where; }
    public void setPity(UUID player, int sinceTrophy, int sinceMythic) {
        Page p = edit(player);
        p.sinceTrophy = sinceTrophy;
        p.sinceMythic = sinceMythic;
    }

    /** Forget everything. */
    public void reset() { pages.clear(); setDirty(); }
}
