package no.garnera.ultimateskyblock.ui;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Who has been told what, and when. One per player. Pure: every method returns a new state, so
 * the rules stay testable and the store just swaps the value.
 *
 * <p>{@code owed} holds events whose report is still due; {@link #settled} clears them.
 */
public record HintState(
        Map<String, Integer> shows,
        Map<String, Long> last,
        Set<String> done,
        long lastAny,
        List<Long> recent,
        Set<String> owed,
        boolean digest,
        long quietUntil,
        boolean hallSeen,
        Set<String> bossesSeen,
        int schema) {

    public static final int SCHEMA = 2;

    /**
     * The last-shown tick starts halved from Long.MIN_VALUE so subtracting it from any game tick
     * cannot overflow.
     */
    public static final HintState EMPTY = new HintState(
            Map.of(), Map.of(), Set.of(), Long.MIN_VALUE / 2, List.of(), Set.of(), false, 0, false, Set.of(), SCHEMA);

    /**
     * Every field is optional so older or partial saves still decode; sets are stored as lists and
     * turned back into sets on load.
     */
    public static final Codec<HintState> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(s -> Math.max(2, s.schema)),
                    Codec.unboundedMap(Codec.STRING, Codec.INT)
                            .optionalFieldOf("shows", Map.of())
                            .forGetter(HintState::shows),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG)
                            .optionalFieldOf("last", Map.of())
                            .forGetter(HintState::last),
                    Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(s -> List.copyOf(s.done())),
                    Codec.LONG.optionalFieldOf("lastAny", Long.MIN_VALUE / 2).forGetter(HintState::lastAny),
                    Codec.LONG.listOf().optionalFieldOf("recent", List.of()).forGetter(HintState::recent),
                    Codec.STRING.listOf().optionalFieldOf("owed", List.of()).forGetter(s -> List.copyOf(s.owed)),
                    Codec.BOOL.optionalFieldOf("digest", false).forGetter(HintState::digest),
                    Codec.LONG.optionalFieldOf("quietUntil", 0L).forGetter(HintState::quietUntil),
                    Codec.BOOL.optionalFieldOf("hallSeen", false).forGetter(HintState::hallSeen),
                    Codec.STRING.listOf().optionalFieldOf("bossesSeen", List.of())
                            .forGetter(s -> List.copyOf(s.bossesSeen)))
            .apply(
                    i,
                    (schema, shows, last, done, lastAny, recent, owed, digest, quiet, hall, bosses) ->
                            fromFields(
                                    schema,
                                    shows,
                                    last,
                                    done,
                                    lastAny,
                                    recent,
                                    owed,
                                    digest,
                                    quiet,
                                    hall,
                                    bosses)));

    /** This hint was just delivered at {@code tick}. */
    public HintState shown(String id, long tick) {
        Map<String, Integer> s = new HashMap<>(shows);
        // Counts every delivery, including repeats, which the show cap in HintRules relies on.
        s.merge(id, 1, Integer::sum);
        Map<String, Long> l = new HashMap<>(last);
        l.put(id, tick);
        List<Long> r = new ArrayList<>(recent);
        r.add(tick);
        // Keeps only the last 72,000 ticks; ticks ahead of now, such as after a time rollback, are
        // dropped so they cannot pin the hourly count.
        r.removeIf(t -> tick - t >= 72_000L || t > tick); // prune the hour window and any future ticks
        return new HintState(s, l, done, tick, r, owed, digest, quietUntil, hallSeen, bossesSeen, schema);
    }

    /** The world noticed this was learned; it never repeats. */
    public HintState completed(String id) {
        Set<String> d = new HashSet<>(done);
        d.add(id);
        return new HintState(shows, last, d, lastAny, recent, owed, digest, quietUntil, hallSeen, bossesSeen, schema);
    }

    /** Marks the digest as delivered and stays quiet until {@code quietUntil}. */
    public HintState digested(long quietUntil) {
        return new HintState(
                shows, last, done, lastAny, recent, owed, true, quietUntil, hallSeen, bossesSeen, schema);
    }

    /** Hints delivered but not yet completed, not counting stale ones. */
    public int open(long now) {
        return (int) shows.keySet().stream()
                .filter(id -> !done.contains(id))
                .filter(id -> !stale(id, now))
                .count();
    }

    private boolean stale(String id, long now) {
        Long at = last.get(id);
        // A hint shown at least OPEN_TICKS ago stops counting as open; a future last tick is never
        // stale.
        return at != null && at <= now && now - at >= HintRules.OPEN_TICKS;
    }

    public boolean done(String id) {
        return done.contains(id);
    }

    /** Marks every given hint as completed. */
    public HintState credited(Collection<String> ids) {
        HintState out = this;
        for (String id : ids) out = out.completed(id);
        return out;
    }

    /** Whether this hint was ever shown or completed. */
    public boolean told(String id) {
        // A hint completed by a deed counts as told even if it was never shown.
        return done.contains(id) || shows.getOrDefault(id, 0) > 0;
    }

    /** A moment worth reporting back was lost; keep it until it is settled. */
    public HintState owing(String event) {
        // Returns the same instance when nothing changes, so callers can compare by identity to
        // skip a save.
        if (owed.contains(event)) return this; // once is enough
        Set<String> o = new HashSet<>(owed);
        o.add(event);
        return new HintState(shows, last, done, lastAny, recent, o, digest, quietUntil, hallSeen, bossesSeen, schema);
    }

    /** Records that the hall has been seen. */
    public HintState sawHall() {
        if (hallSeen) return this;
        return new HintState(
                shows, last, done, lastAny, recent, owed, digest, quietUntil, true, bossesSeen, schema);
    }

    /** Records that this boss has been seen. */
    public HintState sawBoss(String bossId) {
        if (bossesSeen.contains(bossId)) return this;
        Set<String> b = new HashSet<>(bossesSeen);
        b.add(bossId);
        return new HintState(shows, last, done, lastAny, recent, owed, digest, quietUntil, hallSeen, b, schema);
    }

    /** Forgets all hint progress so hints can be heard again; seen bosses and the schema stay. */
    public HintState hintsReset() {
        // Clears the hall-seen flag and digest as well as hint progress.
        return new HintState(Map.of(), Map.of(), Set.of(), Long.MIN_VALUE / 2, List.of(), Set.of(), false, 0,
                false, bossesSeen, schema);
    }

    /** That report has gone out; the debt is settled. */
    public HintState settled(String event) {
        if (!owed.contains(event)) return this;
        Set<String> o = new HashSet<>(owed);
        o.remove(event);
        return new HintState(shows, last, done, lastAny, recent, o, digest, quietUntil, hallSeen, bossesSeen, schema);
    }

    private static HintState fromFields(
            Integer schema,
            Map<String, Integer> shows,
            Map<String, Long> last,
            List<String> done,
            Long lastAny,
            List<Long> recent,
            List<String> owed,
            Boolean digest,
            Long quietUntil,
            Boolean hallSeen,
            List<String> bossesSeen) {
        // The decoded lists are copied into sets, so duplicates in a save collapse; schema is
        // raised to at least 2.
        return new HintState(
                shows,
                last,
                Set.copyOf(done),
                lastAny,
                recent,
                Set.copyOf(owed),
                digest,
                quietUntil,
                hallSeen,
                Set.copyOf(bossesSeen),
                Math.max(2, schema));
    }
}
