/*
 * Holds a hall run's state as one immutable record that a Mojang codec reads and writes, with a
 * nested Night record that has its own codec. The canonical constructors copy every collection
 * into unmodifiable form and turn a null night or notice into its empty value, so every instance,
 * whether decoded, taken from EMPTY or returned by a wither, follows the same rules. Each withX
 * method changes one component by building a whole new record, which runs those constructors
 * again; callers must keep the returned value, since the receiver never changes.
 */
package no.garnera.ultimateskyblock.hall;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The hall's run state: room sets, gifts, allays, opened rooms, the
 *  current night and assorted flags. Every field is optional in the
 *  codec and defaults to its empty value. */
public record HallRun(Map<String, List<String>> sets, List<String> gifts,
                      Map<String, String> allays, Map<String, String> opened,
                      Night night, int failed, boolean quiet, List<String> replaced,
                      int look, String notice, boolean grandfathered, long taken,
                      boolean capstone) {

    /** Look values; 0 means unknown. */
    public static final int LOOK_UNKNOWN = 0;
    /**
     * Named look values besides LOOK_UNKNOWN; nothing in this record limits look to them, and the
     * codec reads any int.
     */
    public static final int LOOK_40 = 40;
    public static final int LOOK_41 = 41;

    /** One night: its day, room keys, embers, wave and state string
     *  (empty when none). */
    public record Night(long day, List<String> rooms, int embers, int wave, String state) {
        /**
         * Empty night: day 0, no rooms, zero embers and wave, and an empty state. It is the
         * codec's default when the night field is absent, and what a null night becomes in
         * HallRun's constructor.
         */
        public static final Night NONE = new Night(0, List.of(), 0, 0, "");

        /**
         * RecordCodecBuilder hands the decoded fields to Night::new by position, so the group
         * order must match the record's components; a missing field decodes to the default given
         * beside it.
         */
        public static final Codec<Night> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(Night::day),
                Codec.STRING.listOf().optionalFieldOf("rooms", List.of()).forGetter(Night::rooms),
                Codec.INT.optionalFieldOf("embers", 0).forGetter(Night::embers),
                Codec.INT.optionalFieldOf("wave", 0).forGetter(Night::wave),
                Codec.STRING.optionalFieldOf("state", "").forGetter(Night::state)
        ).apply(i, Night::new));

        /**
         * A null rooms list, or one holding null, makes List.copyOf throw; the copy keeps the
         * caller's list from changing the night later.
         */
        public Night {
            rooms = List.copyOf(rooms);
            state = state == null ? "" : state;
        }
    }

    /**
     * Every component at its empty value, matching each codec default, so a run stored with no
     * fields decodes equal to EMPTY.
     */
    public static final HallRun EMPTY = new HallRun(Map.of(), List.of(), Map.of(),
            Map.of(), Night.NONE, 0, false, List.of(), 0, "", false, 0L, false);

    /**
     * Thirteen fields in constructor order; RecordCodecBuilder's group takes at most sixteen, so
     * more than three further fields would need nesting.
     */
    public static final Codec<HallRun> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                    .optionalFieldOf("sets", Map.of()).forGetter(HallRun::sets),
            Codec.STRING.listOf().optionalFieldOf("gifts", List.of()).forGetter(HallRun::gifts),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("allays", Map.of()).forGetter(HallRun::allays),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("opened", Map.of()).forGetter(HallRun::opened),
            Night.CODEC.optionalFieldOf("night", Night.NONE).forGetter(HallRun::night),
            Codec.INT.optionalFieldOf("failed", 0).forGetter(HallRun::failed),
            Codec.BOOL.optionalFieldOf("quiet", false).forGetter(HallRun::quiet),
            Codec.STRING.listOf().optionalFieldOf("replaced", List.of()).forGetter(HallRun::replaced),
            Codec.INT.optionalFieldOf("look", 0).forGetter(HallRun::look),
            Codec.STRING.optionalFieldOf("notice", "").forGetter(HallRun::notice),
            Codec.BOOL.optionalFieldOf("grandfathered", false).forGetter(HallRun::grandfathered),
            Codec.LONG.optionalFieldOf("taken", 0L).forGetter(HallRun::taken),
            Codec.BOOL.optionalFieldOf("capstone", false).forGetter(HallRun::capstone)
    ).apply(i, HallRun::new));

    public HallRun {
        // Each room's id list is copied to an unmodifiable list before the outer map is copied, so
        // neither level can be changed through the caller's references; a null list or id throws.
        Map<String, List<String>> copy = new HashMap<>();
        sets.forEach((room, ids) -> copy.put(room, List.copyOf(ids)));
        sets = Map.copyOf(copy);
        gifts = List.copyOf(gifts);
        allays = Map.copyOf(allays);
        opened = Map.copyOf(opened);
        // Null night and notice are normalised rather than rejected, unlike the collections, which
        // must not be null.
        night = night == null ? Night.NONE : night;
        replaced = List.copyOf(replaced);
        notice = notice == null ? "" : notice;
    }

    /**
     * Each wither passes the other twelve components unchanged; adding a component means updating
     * every constructor call here, in EMPTY and in CODEC.
     */
    public HallRun withSets(Map<String, List<String>> value) {
        return new HallRun(value, gifts, allays, opened, night, failed, quiet, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withGifts(List<String> value) {
        return new HallRun(sets, value, allays, opened, night, failed, quiet, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withAllays(Map<String, String> value) {
        return new HallRun(sets, gifts, value, opened, night, failed, quiet, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withOpened(Map<String, String> value) {
        return new HallRun(sets, gifts, allays, value, night, failed, quiet, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    /**
     * Passing null yields a run with Night.NONE, through the constructor.
     */
    public HallRun withNight(Night value) {
        return new HallRun(sets, gifts, allays, opened, value, failed, quiet, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withFailed(int value) {
        return new HallRun(sets, gifts, allays, opened, night, value, quiet, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withQuiet(boolean value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, value, replaced,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withReplaced(List<String> value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, quiet, value,
                look, notice, grandfathered, taken, capstone);
    }

    public HallRun withLook(int value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, quiet, replaced,
                value, notice, grandfathered, taken, capstone);
    }

    /**
     * Null becomes an empty notice.
     */
    public HallRun withNotice(String value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, quiet, replaced,
                look, value, grandfathered, taken, capstone);
    }

    public HallRun withGrandfathered(boolean value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, quiet, replaced,
                look, notice, value, taken, capstone);
    }

    public HallRun withTaken(long value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, quiet, replaced,
                look, notice, grandfathered, value, capstone);
    }

    public HallRun withCapstone(boolean value) {
        return new HallRun(sets, gifts, allays, opened, night, failed, quiet, replaced,
                look, notice, grandfathered, taken, value);
    }
}
