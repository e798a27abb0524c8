package no.garnera.ultimateskyblock.tally;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Rolling count of moved items over attended time, kept in buckets of
 * {@link #BUCKET_TICKS} ticks. One slot more than {@link #BUCKETS} is kept, so the
 * bucket being filled sits beside a full set of complete ones.
 */
public final class TallyWindow {
    public static final int BUCKET_TICKS = 600;
    public static final int BUCKETS = 20;
    public static final int WINDOW_TICKS = BUCKET_TICKS * BUCKETS;

    /**
     * One spare slot: 21 slots, 20 complete buckets plus the one being filled.
     */
    private static final int SLOTS = BUCKETS + 1;

    private final int[] ticks = new int[SLOTS];
    /** Moves that were not fresh, per bucket. */
    private final int[] missed = new int[SLOTS];
    private final List<Map<String, Integer>> counts = new ArrayList<>(SLOTS);
    private int current;

    public TallyWindow() {
        for (int i = 0; i < SLOTS; i++) counts.add(new HashMap<>());
    }

    /** Count one moved item; a move that is not fresh only counts as missed. */
    public void add(final String item, final boolean counts) {
        // Non-fresh moves count toward missed only, never toward per-item totals or the rate.
        if (counts) this.counts.get(current).merge(item, 1, Integer::sum);
        else missed[current]++;
    }

    /** Advance by time the team was actually present. Returns whether a bucket closed. */
    public boolean advance(final int attendedTicks) {
        // Excess ticks past 600 stay in the closing bucket and do not carry over into the next
        // one.
        ticks[current] += attendedTicks;
        if (ticks[current] < BUCKET_TICKS) return false;
        // Moving on overwrites the oldest slot, dropping its counts from the window.
        current = (current + 1) % SLOTS;
        ticks[current] = 0;
        missed[current] = 0;
        counts.get(current).clear();
        return true;
    }

    /** Attended ticks held by the buckets no longer being written. */
    public int completeTicks() {
        int sum = 0;
        for (int i = 0; i < SLOTS; i++) if (i != current) sum += ticks[i];
        return sum;
    }

    /** Attended ticks in all buckets, including the one being filled. */
    public int measuredTicks() {
        return completeTicks() + ticks[current];
    }

    /** Whether the complete buckets cover the whole window. */
    public boolean full() {
        // Full means 20 × 600 = 12000 attended ticks in complete buckets, ten attended minutes.
        return completeTicks() >= WINDOW_TICKS;
    }

    /** Weighted count over the complete buckets; the bucket being filled is left out. */
    public long completeCount(final ToIntFunction<String> weight) {
        long sum = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (i == current) continue;
            for (final Map.Entry<String, Integer> e : counts.get(i).entrySet()) {
                sum += (long) weight.applyAsInt(e.getKey()) * e.getValue();
            }
        }
        return sum;
    }

    /**
     * Includes the bucket being filled, unlike completeCount().
     */
    public Map<String, Integer> totals() {
        final Map<String, Integer> out = new HashMap<>();
        for (final Map<String, Integer> bucket : counts) {
            bucket.forEach((item, n) -> out.merge(item, n, Integer::sum));
        }
        return out;
    }

    /** Total moves that were not fresh, across all buckets. */
    public int missed() {
        int sum = 0;
        for (final int m : missed) sum += m;
        return sum;
    }

    /** Hourly rate over the attended time actually measured. */
    public double perHour(final long count) {
        final int t = measuredTicks();
        // 72000 ticks an hour; for example 300 items over 6000 measured ticks gives 3600 an hour.
        return t <= 0 ? 0D : count * (3600D * 20D) / t;
    }

    public double totalPerHour() {
        long all = 0;
        for (final int n : totals().values()) all += n;
        return perHour(all);
    }

    /** Comparator strength: zero when idle, one level per 600 an hour, capped at 15. */
    public static int signal(final double perHour) {
        // For example, 601 an hour gives 2 and anything above 8400 gives 15; a positive rate is
        // always at least 1.
        return perHour <= 0 ? 0 : (int) Math.min(15, Math.ceil(perHour / 600D));
    }

    private record Bucket(int ticks, int missed, Map<String, Integer> counts) {
        static final Codec<Bucket> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("ticks").forGetter(Bucket::ticks),
                Codec.INT.optionalFieldOf("missed", 0).forGetter(Bucket::missed),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counts", Map.of()).forGetter(Bucket::counts)
        ).apply(i, Bucket::new));
    }

    /** Saved form: the slots in ring order and the index being filled. */
    private record Saved(int current, List<Bucket> buckets) {}

    public static final Codec<TallyWindow> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
            Codec.INT.fieldOf("current").forGetter(Saved::current),
            Bucket.CODEC.listOf().fieldOf("buckets").forGetter(Saved::buckets)
    ).apply(i, Saved::new)).xmap(TallyWindow::fromSaved, TallyWindow::toSaved);

    private Saved toSaved() {
        final List<Bucket> buckets = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) buckets.add(new Bucket(ticks[i], missed[i], Map.copyOf(counts.get(i))));
        return new Saved(current, buckets);
    }

    private static TallyWindow fromSaved(final Saved saved) {
        final TallyWindow window = new TallyWindow();
        // A save with the wrong slot count or an out-of-range index loads as an empty window
        // rather than failing.
        if (saved.buckets().size() != SLOTS || saved.current() < 0 || saved.current() >= SLOTS) return window;
        for (int i = 0; i < SLOTS; i++) {
            final Bucket b = saved.buckets().get(i);
            window.ticks[i] = b.ticks();
            window.missed[i] = b.missed();
            window.counts.get(i).putAll(b.counts());
        }
        window.current = saved.current();
        return window;
    }
}
