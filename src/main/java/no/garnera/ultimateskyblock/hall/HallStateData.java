/*
 * Holds one island's saved hall as an immutable record: whether and where it was placed,
 * per-bundle slot counts and claimed items, several id lists, best event scores and the nested
 * HallRun. The codec fills any missing field with an empty default, and the constructor turns a
 * schema of zero or less into SCHEMA, so data saved without a schema counts as current. Changes go
 * through withX methods that return new records; HallState.update applies them and then stamped()
 * raises an older schema.
 */
package no.garnera.ultimateskyblock.hall;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import no.garnera.ultimateskyblock.trader.VisitorsData;

/** One island's hall: where it was placed, slot progress, and the run
 *  state. Every field is optional in the codec; missing counts read as
 *  zero.
 *
 *  {@code counts} and {@code claimed} are keyed bundle id, then slot id.
 *  {@code schema} guards against data written by a newer version: such
 *  data is read but never written back. */
public record HallStateData(int schema,
                            boolean placed,
                            VisitorsData.PosRef site,
                            int facing,
                            Map<String, Map<String, Integer>> counts,
                            Map<String, Map<String, String>> claimed,
                            List<String> restored,
                            List<String> pending,
                            List<String> paid,
                            Map<String, Integer> bests,
                            List<String> due,
                            HallRun run) {

    /**
     * Current schema; a stored value above it makes newer() true and blocks all writes in
     * HallState.update, while values from 1 up to it are raised by stamped().
     */
    public static final int SCHEMA = 2;

    /** Number of fields in the codec below. */
    public static final int FIELDS = 12;

    /**
     * Fields decode into HallStateData::new by position, so their order must follow the record's
     * components.
     */
    public static final Codec<HallStateData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(HallStateData::schema),
            Codec.BOOL.optionalFieldOf("placed", false).forGetter(HallStateData::placed),
            VisitorsData.PosRef.CODEC.optionalFieldOf("site", VisitorsData.PosRef.NONE)
                    .forGetter(HallStateData::site),
            Codec.INT.optionalFieldOf("facing", 0).forGetter(HallStateData::facing),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .optionalFieldOf("counts", Map.of()).forGetter(HallStateData::counts),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.STRING))
                    .optionalFieldOf("claimed", Map.of()).forGetter(HallStateData::claimed),
            Codec.STRING.listOf().optionalFieldOf("restored", List.of()).forGetter(HallStateData::restored),
            Codec.STRING.listOf().optionalFieldOf("pending", List.of()).forGetter(HallStateData::pending),
            Codec.STRING.listOf().optionalFieldOf("paid", List.of()).forGetter(HallStateData::paid),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("bests", Map.of()).forGetter(HallStateData::bests),
            Codec.STRING.listOf().optionalFieldOf("due", List.of()).forGetter(HallStateData::due),
            HallRun.CODEC.optionalFieldOf("run", HallRun.EMPTY).forGetter(HallStateData::run)
    ).apply(i, HallStateData::new));

    public HallStateData {
        // Example: a missing or 0 schema becomes 2, while a stored 3 stays 3 and reads as newer.
        schema = schema <= 0 ? SCHEMA : schema;
        // The copies are of the outer maps only, and the inner per-bundle maps are kept as given;
        // null maps, lists or entries make these copyOf calls throw, while a null run becomes
        // HallRun.EMPTY.
        counts = Map.copyOf(counts);
        claimed = Map.copyOf(claimed);
        restored = List.copyOf(restored);
        pending = List.copyOf(pending);
        paid = List.copyOf(paid);
        bests = Map.copyOf(bests);
        due = List.copyOf(due);
        run = run == null ? HallRun.EMPTY : run;
    }

    /**
     * Starts unplaced at PosRef.NONE with facing 0 and already at the current schema.
     */
    public static HallStateData empty() {
        return new HallStateData(SCHEMA, false, VisitorsData.PosRef.NONE, 0, Map.of(),
                Map.of(), List.of(), List.of(), List.of(), Map.of(), List.of(),
                HallRun.EMPTY);
    }

    /** Data stamped with a newer schema than this code knows. */
    public boolean newer() {
        return schema > SCHEMA;
    }

    /**
     * A missing bundle or slot reads as 0, so a slot nothing was counted for needs no stored
     * entry.
     */
    public int count(String bundle, String slot) {
        return counts.getOrDefault(bundle, Map.of()).getOrDefault(slot, 0);
    }

    /**
     * Slot id to count for one bundle, or an empty map; this is the shape of the counts argument
     * HallRules takes.
     */
    public Map<String, Integer> countsOf(String bundle) {
        return counts.getOrDefault(bundle, Map.of());
    }

    /**
     * Slot id to item for one bundle; for a distinct bundle, HallRules.slotFor refuses any item
     * already among these values.
     */
    public Map<String, String> claimedOf(String bundle) {
        return claimed.getOrDefault(bundle, Map.of());
    }

    /**
     * Copies both map levels and sets, not adds, the value, so the caller passes the new total:
     * with have 3, count 5 and 4 units, HallRules.take gives min(4, 5 - 3) = 2 and the new value
     * is 5.
     */
    public HallStateData withCount(String bundle, String slot, int value) {
        Map<String, Map<String, Integer>> all = new HashMap<>(counts);
        Map<String, Integer> slots = new HashMap<>(all.getOrDefault(bundle, Map.of()));
        slots.put(slot, value);
        all.put(bundle, slots);
        return new HallStateData(schema, placed, site, facing, all, claimed, restored,
                pending, paid, bests, due, run);
    }

    /**
     * Overwrites any item already claimed for that slot.
     */
    public HallStateData withClaimed(String bundle, String slot, String item) {
        Map<String, Map<String, String>> all = new HashMap<>(claimed);
        Map<String, String> slots = new HashMap<>(all.getOrDefault(bundle, Map.of()));
        slots.put(slot, item);
        all.put(bundle, slots);
        return new HallStateData(schema, placed, site, facing, counts, all, restored,
                pending, paid, bests, due, run);
    }

    /**
     * This and the list withers below replace the whole list; callers merge any old entries
     * themselves.
     */
    public HallStateData withRestored(List<String> value) {
        return new HallStateData(schema, placed, site, facing, counts, claimed, value,
                pending, paid, bests, due, run);
    }

    public HallStateData withPending(List<String> value) {
        return new HallStateData(schema, placed, site, facing, counts, claimed, restored,
                value, paid, bests, due, run);
    }

    public HallStateData withDue(List<String> value) {
        return new HallStateData(schema, placed, site, facing, counts, claimed, restored,
                pending, paid, bests, value, run);
    }

    public HallStateData withPaid(List<String> value) {
        return new HallStateData(schema, placed, site, facing, counts, claimed, restored,
                pending, value, bests, due, run);
    }

    /**
     * Sets placed to true together with the new site and facing.
     */
    public HallStateData withPlaced(VisitorsData.PosRef newSite, int newFacing) {
        return new HallStateData(schema, true, newSite, newFacing, counts, claimed,
                restored, pending, paid, bests, due, run);
    }

    /**
     * Applies the change to the current run, as in d.withRun(r -> r.withQuiet(true)); a null
     * result becomes HallRun.EMPTY through the constructor.
     */
    public HallStateData withRun(UnaryOperator<HallRun> change) {
        return new HallStateData(schema, placed, site, facing, counts, claimed, restored,
                pending, paid, bests, due, change.apply(run));
    }

    /**
     * Returns this when schema is already SCHEMA or newer; an older positive value such as 1 is
     * rewritten as 2.
     */
    public HallStateData stamped() {
        return schema >= SCHEMA ? this : new HallStateData(SCHEMA, placed, site, facing,
                counts, claimed, restored, pending, paid, bests, due, run);
    }

    public HallStateData withBest(String name, int score) {
        Map<String, Integer> all = new HashMap<>(bests);
        // Keeps the higher score: a stored 7 stays 7 against 5 and becomes 9 against 9, and an
        // absent name takes the score; HallRules.slotDone compares this best with the slot's
        // eventMin.
        all.merge(name, score, Math::max);
        return new HallStateData(schema, placed, site, facing, counts, claimed, restored,
                pending, paid, all, due, run);
    }
}
