/*
 * Holds the visitor state for one world as a tree of immutable records that Mojang Codecs turn to
 * and from saved data. Every key is read with optionalFieldOf and a default, so a save that lacks
 * any key still decodes. Changes go through with-methods that build a new record with one part
 * swapped and leave the old instance as it was. The schema number lets readers spot data written
 * by a later format: schema 0 or below becomes SCHEMA, and newer() reports anything above it.
 */
package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record VisitorsData(
        int schema,
        Map<String, Home> homes,
        List<String> asked,
        Map<String, Integer> regard,
        Map<String, Integer> scenesSeen,
        List<String> scenesQueued,
        String patron,
        List<Hook> hooks,
        CharterTrack charters,
        VisitTrack visit,
        Map<String, Quarrel> quarrels,
        int lastDeath,
        boolean carryApplied,
        List<String> remembered,
        Map<String, Integer> trades
) {

    /**
     * Format version this code writes; empty(), the constructor's handling of unversioned data and
     * newer() all compare against it.
     */
    public static final int SCHEMA = 1;
    /**
     * Matches the fifteen record components and the fifteen entries in CODEC's group;
     * RecordCodecBuilder groups take at most sixteen, so one more component fits before the codec
     * must be split.
     */
    public static final int FIELDS = 15;

    /**
     * A block position in a named dimension, where an empty dimension string stands for no
     * position at all.
     */
    public record PosRef(String dim, int x, int y, int z) {
        /**
         * Default used by every PosRef field in these codecs when its key is missing.
         */
        public static final PosRef NONE = new PosRef("", 0, 0, 0);

        /**
         * Each key is optional, so an empty object decodes to a value equal to NONE.
         */
        public static final Codec<PosRef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("dim", "").forGetter(PosRef::dim),
                Codec.INT.optionalFieldOf("x", 0).forGetter(PosRef::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(PosRef::y),
                Codec.INT.optionalFieldOf("z", 0).forGetter(PosRef::z)
        ).apply(i, PosRef::new));

        /**
         * Only the dimension is checked, so a PosRef with an empty dim and nonzero coordinates
         * still counts as none.
         */
        public boolean none() {
            return dim.isEmpty();
        }
    }

    public record Home(PosRef bed, PosRef job, String state, String biome,
                       int comfort, int moves, PosRef door, long lit, List<PosRef> strays,
                       String resident, long back) {
        /**
         * A missing state decodes as "claimed" and a missing moves as 1, unlike the zero or empty
         * defaults of the other keys; the shorter constructors take state and moves as arguments
         * and do not supply these defaults.
         */
        public static final Codec<Home> CODEC = RecordCodecBuilder.create(i -> i.group(
                PosRef.CODEC.optionalFieldOf("bed", PosRef.NONE).forGetter(Home::bed),
                PosRef.CODEC.optionalFieldOf("job", PosRef.NONE).forGetter(Home::job),
                Codec.STRING.optionalFieldOf("state", "claimed").forGetter(Home::state),
                Codec.STRING.optionalFieldOf("biome", "").forGetter(Home::biome),
                Codec.INT.optionalFieldOf("comfort", 0).forGetter(Home::comfort),
                Codec.INT.optionalFieldOf("moves", 1).forGetter(Home::moves),
                PosRef.CODEC.optionalFieldOf("door", PosRef.NONE).forGetter(Home::door),
                Codec.LONG.optionalFieldOf("lit", 0L).forGetter(Home::lit),
                PosRef.CODEC.listOf().optionalFieldOf("strays", List.of()).forGetter(Home::strays),
                Codec.STRING.optionalFieldOf("resident", "").forGetter(Home::resident),
                Codec.LONG.optionalFieldOf("back", 0L).forGetter(Home::back)
        ).apply(i, Home::new));

        /**
         * Copies strays into an unmodifiable list, so later edits to the caller's list do not
         * reach the Home; a null list or null element throws NullPointerException.
         */
        public Home {
            strays = List.copyOf(strays);
        }

        // Shorter forms that leave the later fields at their defaults.
        public Home(PosRef bed, PosRef job, String state, String biome, int comfort, int moves, PosRef door, long lit, List<PosRef> strays) {
            this(bed, job, state, biome, comfort, moves, door, lit, strays, "", 0L);
        }

        public Home(PosRef bed, PosRef job, String state, String biome, int comfort, int moves, PosRef door, long lit) {
            this(bed, job, state, biome, comfort, moves, door, lit, List.of());
        }

        /**
         * Also sets door to NONE and lit to 0, so a Home built from only these six values has no
         * door, no light time, no strays, no resident and a back of 0.
         */
        public Home(PosRef bed, PosRef job, String state, String biome, int comfort, int moves) {
            this(bed, job, state, biome, comfort, moves, PosRef.NONE, 0L, List.of());
        }

        /**
         * Each with-method rebuilds through the canonical constructor, so strays is copied again
         * and all other fields carry over unchanged.
         */
        public Home withState(String state) {
            return new Home(bed, job, state, biome, comfort, moves, door, lit, strays, resident, back);
        }

        public Home withComfort(int comfort) {
            return new Home(bed, job, state, biome, comfort, moves, door, lit, strays, resident, back);
        }

        public Home withLight(PosRef door, long lit) {
            return new Home(bed, job, state, biome, comfort, moves, door, lit, strays, resident, back);
        }

        public Home withStrays(List<PosRef> strays) {
            return new Home(bed, job, state, biome, comfort, moves, door, lit, strays, resident, back);
        }

        public Home withResident(String resident) {
            return new Home(bed, job, state, biome, comfort, moves, door, lit, strays, resident, back);
        }

        public Home withBack(long back) {
            return new Home(bed, job, state, biome, comfort, moves, door, lit, strays, resident, back);
        }

        /**
         * The constant is the receiver, so a null state gives false instead of throwing; the match
         * is exact and case-sensitive.
         */
        public boolean claimed() {
            return "claimed".equals(state);
        }
    }

    public record Hook(PosRef pos, String charter) {
        /**
         * Both keys are optional; a missing pos decodes to NONE and a missing charter to "".
         */
        public static final Codec<Hook> CODEC = RecordCodecBuilder.create(i -> i.group(
                PosRef.CODEC.optionalFieldOf("pos", PosRef.NONE).forGetter(Hook::pos),
                Codec.STRING.optionalFieldOf("charter", "").forGetter(Hook::charter)
        ).apply(i, Hook::new));
    }

    /**
     * Saved keys use snake_case ("free_swaps", "ever_hung") while the components use camelCase, so
     * renaming a key in the codec stops older saves from reading that value.
     */
    public record CharterTrack(List<String> settled, int freeSwaps, List<String> everHung, boolean strict, boolean grace) {
        /**
         * Starting value used by empty() and as the codec default when "charters" is absent.
         */
        public static final CharterTrack NEW = new CharterTrack(List.of(), 0, List.of(), false, false);
        public static final Codec<CharterTrack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("settled", List.of()).forGetter(CharterTrack::settled),
                Codec.INT.optionalFieldOf("free_swaps", 0).forGetter(CharterTrack::freeSwaps),
                Codec.STRING.listOf().optionalFieldOf("ever_hung", List.of()).forGetter(CharterTrack::everHung),
                Codec.BOOL.optionalFieldOf("strict", false).forGetter(CharterTrack::strict),
                Codec.BOOL.optionalFieldOf("grace", false).forGetter(CharterTrack::grace)
        ).apply(i, CharterTrack::new));
    }

    public record VisitTrack(List<String> favours, int gifts, int patronFree) {
        /**
         * Starting value used by empty() and as the codec default when "visit" is absent.
         */
        public static final VisitTrack NEW = new VisitTrack(List.of(), 0, 0);
        public static final Codec<VisitTrack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("favours", List.of()).forGetter(VisitTrack::favours),
                Codec.INT.optionalFieldOf("gifts", 0).forGetter(VisitTrack::gifts),
                Codec.INT.optionalFieldOf("patron_free", 0).forGetter(VisitTrack::patronFree)
        ).apply(i, VisitTrack::new));

        public VisitTrack withGifts(int gifts) {
            return new VisitTrack(favours, gifts, patronFree);
        }

        /**
         * Replaces patronFree with n and keeps favours and gifts.
         */
        public VisitTrack withPatronFree(int n) {
            return new VisitTrack(favours, gifts, n);
        }
    }

    public record Quarrel(String side, long dueDay, boolean applied, PosRef piece, String pending) {
        public static final Codec<Quarrel> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("side", "").forGetter(Quarrel::side),
                Codec.LONG.optionalFieldOf("due_day", 0L).forGetter(Quarrel::dueDay),
                Codec.BOOL.optionalFieldOf("applied", false).forGetter(Quarrel::applied),
                PosRef.CODEC.optionalFieldOf("piece", PosRef.NONE).forGetter(Quarrel::piece),
                Codec.STRING.optionalFieldOf("pending", "").forGetter(Quarrel::pending)
        ).apply(i, Quarrel::new));

        /**
         * Leaves pending empty, so latest() returns side until a pending side is set.
         */
        public Quarrel(String side, long dueDay, boolean applied, PosRef piece) {
            this(side, dueDay, applied, piece, "");
        }

        // The pending side if one is set, else the original side.
        public String latest() {
            // For example, side "a" with pending "" gives "a", and side "a" with pending "b" gives
            // "b".
            return pending.isEmpty() ? side : pending;
        }
    }

    /**
     * apply hands the decoded values to the constructor by position, so the group order must
     * follow the record's component order. A save with no "schema" key decodes as 0, and the
     * constructor then raises that to SCHEMA.
     */
    public static final Codec<VisitorsData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(VisitorsData::schema),
            Codec.unboundedMap(Codec.STRING, Home.CODEC).optionalFieldOf("homes", Map.of()).forGetter(VisitorsData::homes),
            Codec.STRING.listOf().optionalFieldOf("asked", List.of()).forGetter(VisitorsData::asked),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("regard", Map.of()).forGetter(VisitorsData::regard),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("scenes_seen", Map.of()).forGetter(VisitorsData::scenesSeen),
            Codec.STRING.listOf().optionalFieldOf("scenes_queued", List.of()).forGetter(VisitorsData::scenesQueued),
            Codec.STRING.optionalFieldOf("patron", "").forGetter(VisitorsData::patron),
            Hook.CODEC.listOf().optionalFieldOf("hooks", List.of()).forGetter(VisitorsData::hooks),
            CharterTrack.CODEC.optionalFieldOf("charters", CharterTrack.NEW).forGetter(VisitorsData::charters),
            VisitTrack.CODEC.optionalFieldOf("visit", VisitTrack.NEW).forGetter(VisitorsData::visit),
            Codec.unboundedMap(Codec.STRING, Quarrel.CODEC).optionalFieldOf("quarrels", Map.of()).forGetter(VisitorsData::quarrels),
            Codec.INT.optionalFieldOf("last_death", 0).forGetter(VisitorsData::lastDeath),
            Codec.BOOL.optionalFieldOf("carry_applied", false).forGetter(VisitorsData::carryApplied),
            Codec.STRING.listOf().optionalFieldOf("remembered", List.of()).forGetter(VisitorsData::remembered),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("trades", Map.of()).forGetter(VisitorsData::trades)
    ).apply(i, VisitorsData::new));

    /**
     * Copies each top-level map and list into an unmodifiable one, which is why the with-methods
     * copy into a HashMap before changing anything. A null collection, key or element throws
     * NullPointerException here.
     */
    public VisitorsData {
        // For example, 0 or -3 becomes 1, while 2 is kept, which makes newer() return true.
        schema = schema <= 0 ? SCHEMA : schema;
        homes = Map.copyOf(homes);
        asked = List.copyOf(asked);
        regard = Map.copyOf(regard);
        scenesSeen = Map.copyOf(scenesSeen);
        scenesQueued = List.copyOf(scenesQueued);
        hooks = List.copyOf(hooks);
        quarrels = Map.copyOf(quarrels);
        remembered = List.copyOf(remembered);
        trades = Map.copyOf(trades);
    }

    /**
     * Gives the same values as decoding an empty object, apart from schema, which both paths end
     * up setting to SCHEMA.
     */
    public static VisitorsData empty() {
        return new VisitorsData(SCHEMA, Map.of(), List.of(), Map.of(), Map.of(), List.of(), "",
                List.of(), CharterTrack.NEW, VisitTrack.NEW, Map.of(), 0, false, List.of(), Map.of());
    }

    /**
     * When this is true, VisitorsState.update refuses every change, so data from a later format is
     * never rewritten by this code.
     */
    public boolean newer() {
        return schema > SCHEMA;
    }

    /**
     * put replaces any home already stored for the persona; the constructor then copies the
     * HashMap back into an unmodifiable map, so a null persona or home throws.
     */
    public VisitorsData withHome(String persona, Home home) {
        Map<String, Home> next = new HashMap<>(homes);
        next.put(persona, home);
        return new VisitorsData(schema, next, asked, regard, scenesSeen, scenesQueued, patron, hooks, charters, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    /**
     * Sets the persona's regard to points rather than adding to it; for example, a stored 5
     * followed by withRegard(p, 3) leaves 3.
     */
    public VisitorsData withRegard(String persona, int points) {
        Map<String, Integer> next = new HashMap<>(regard);
        next.put(persona, points);
        return new VisitorsData(schema, homes, asked, next, scenesSeen, scenesQueued, patron, hooks, charters, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    /**
     * Replaces the whole hook list; the constructor copies next, so the caller may keep editing
     * its own list afterwards.
     */
    public VisitorsData withHooks(List<Hook> next) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, next, charters, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    public VisitorsData withPatron(String next) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, next, hooks, charters, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    public VisitorsData withCharters(CharterTrack next) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, hooks, next, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    public VisitorsData withVisit(VisitTrack next) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, hooks, charters, next, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    public VisitorsData withAsked(List<String> next) {
        return new VisitorsData(schema, homes, next, regard, scenesSeen, scenesQueued, patron, hooks, charters, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    /**
     * Sets the seen counts and the queue together in one new record.
     */
    public VisitorsData withScenes(Map<String, Integer> seen, List<String> queued) {
        return new VisitorsData(schema, homes, asked, regard, seen, queued, patron, hooks, charters, visit, quarrels, lastDeath, carryApplied, remembered, trades);
    }

    public VisitorsData withQuarrels(Map<String, Quarrel> next) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, hooks, charters, visit, next, lastDeath, carryApplied, remembered, trades);
    }

    /**
     * Stores the cause argument as lastDeath and keeps everything else.
     */
    public VisitorsData withLastDeath(int cause) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, hooks, charters, visit, quarrels, cause, carryApplied, remembered, trades);
    }

    /**
     * Sets the carry flag and the remembered list together in one new record.
     */
    public VisitorsData withCarry(boolean applied, List<String> remembered) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, hooks, charters, visit, quarrels, lastDeath, applied, remembered, trades);
    }

    /**
     * Replaces the whole trades map, and, like every with-method, keeps the schema that was read.
     */
    public VisitorsData withTrades(Map<String, Integer> next) {
        return new VisitorsData(schema, homes, asked, regard, scenesSeen, scenesQueued, patron, hooks, charters, visit, quarrels, lastDeath, carryApplied, remembered, next);
    }
}
