package no.garnera.ultimateskyblock.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Times labelled spans of work so the slowest things on the server tick can be found.
 *
 * <p>A {@link #time} costs no clock read while recording is off. Nested timers are
 * each recorded under their own label, but only the outermost one adds to the
 * running total.
 */
public final class Perf {

    private Perf() {}

    /** How many of the most recent values each {@link Stat} keeps. */
    public static final int RING = 512;

    /** Totals, plus the last {@value Perf#RING} values for the median and the percentiles. */
    public static final class Stat {
        public long calls;
        public long nanos;
        public long max;
        /** calls above {@link Perf#OVER_MICROS} */
        public long over;
        /**
         * Each slot holds one call's nanoseconds at index calls % RING, so after wrapping the
         * slots are no longer in time order, only the most recent RING values.
         */
        private final long[] ring = new long[RING];

        public double meanMicros() {
            return calls == 0 ? 0 : nanos / 1000.0 / calls;
        }

        public double maxMicros() {
            return max / 1000.0;
        }

        /** The average over the last {@value Perf#RING} calls. */
        public double windowMeanMicros() {
            final int n = (int) Math.min(calls, RING);
            if (n == 0) return 0;
            long sum = 0;
            for (int i = 0; i < n; i++) sum += ring[i];
            return sum / 1000.0 / n;
        }

        /** The very first reading, as long as the ring has not wrapped yet; otherwise -1. */
        public double firstMicros() {
            // Once more than RING calls are recorded, slot 0 has been overwritten, so -1 is
            // returned instead of a later value.
            return calls > 0 && calls <= RING ? ring[0] / 1000.0 : -1;
        }

        /** How many of the last {@value Perf#RING} calls took over this many nanoseconds. */
        public int over(long nanos) {
            // Unlike the running over field, this only counts the values still in the ring.
            final int n = (int) Math.min(calls, RING);
            int count = 0;
            for (int i = 0; i < n; i++) count += ring[i] > nanos ? 1 : 0;
            return count;
        }

        public double percentileMicros(double p) {
            final int n = (int) Math.min(calls, RING);
            if (n == 0) return 0;
            final long[] sorted = Arrays.copyOf(ring, n);
            Arrays.sort(sorted);
            // p is clamped to 0..1 and scaled by the count; with n = 512 and p = 0.95, index is
            // ceil(486.4) = 487, read from sorted[486].
            final int index = (int) Math.ceil(Math.max(0, Math.min(1, p)) * n);
            return sorted[Math.max(0, index - 1)] / 1000.0;
        }

        public double medianMicros() {
            final int n = (int) Math.min(calls, RING);
            if (n == 0) return 0;
            final long[] sorted = Arrays.copyOf(ring, n);
            Arrays.sort(sorted);
            // For an even count this is the upper of the two middle values, not their mean: with n
            // = 4, sorted[2].
            return sorted[n / 2] / 1000.0;
        }

        void add(long nanos) {
            // The slot is taken before calls is raised: the first call lands in slot 0, the 513th
            // overwrites slot 0 again.
            ring[(int) (calls % RING)] = nanos;
            calls++;
            this.nanos += nanos;
            this.max = Math.max(max, nanos);
            // OVER_MICROS is in microseconds, so it is scaled to nanoseconds here: 5_000 becomes
            // 5_000_000.
            if (nanos > OVER_MICROS * 1000) over++;
        }
    }

    /** Above this in microseconds a call counts as "over" in the counts. */
    public static final long OVER_MICROS = 5_000;

    /** Above this in nanoseconds a span counts as too long for a tick. */
    public static final long SLOW_TICK_NANOS = 1_000_000_000L / 20;

    /** Nesting depth of open timers per thread, so only the outermost one adds to the total. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static final class Timer implements AutoCloseable {
        private final String label;
        private final long start;

        private Timer(String label) {
            this.label = label;
            // Depth is raised before the start time is read, so the bookkeeping is not counted in
            // the span.
            if (label != null) DEPTH.get()[0]++;
            this.start = System.nanoTime();
        }

        @Override
        public void close() {
            if (label == null) return;
            final long took = System.nanoTime() - start;
            final int[] depth = DEPTH.get();
            // Clamped at zero so a stray extra close cannot push the depth negative and stop later
            // outermost timers from adding.
            depth[0] = Math.max(0, depth[0] - 1);
            // The depth is lowered even when recording went off while the timer was open, or the
            // nesting would stay out of step.
            if (!ENABLED) return;
            STATS.computeIfAbsent(label, k -> new Stat()).add(took);
            // Only the outermost of a nest of timers adds to the total: a
            // stage and a step inside it would otherwise be counted twice.
            if (depth[0] == 0) OUTERMOST.addAndGet(took);
        }
    }

    /**
     * A TreeMap keeps the labels in sorted order for listing; it has no locking, so it is only
     * filled from threads that can share it without one.
     */
    private static final Map<String, Stat> STATS = new TreeMap<>();
    private static boolean ENABLED = true;

    /**
     * The shared timer for when recording is off: its null label makes close return at once and
     * never touches the depth.
     */
    private static final Timer OFF = new Timer(null);

    /** The outermost timers' total so far, added to only while recording is on. */
    private static final AtomicLong OUTERMOST = new AtomicLong();

    /** Times the enclosed work under the label. Use with try-with-resources. Free when off. */
    public static Timer time(String label) {
        return ENABLED ? new Timer(label) : OFF;
    }

    /** Whether anything is recorded at all. */
    public static boolean enabled() {
        return ENABLED;
    }

    /** Whether this many nanoseconds are more than a server tick may take. */
    public static boolean isSlow(long nanos) {
        return nanos > SLOW_TICK_NANOS;
    }

    /** On, times are recorded; off, {@link #time} records nothing and costs no clock read. */
    public static void enable(boolean on) {
        ENABLED = on;
    }

    /** The outermost timers' total in nanoseconds so far. */
    public static long outermostNanos() {
        return OUTERMOST.get();
    }

    public static Stat stat(String label) {
        // An unknown label gets a fresh empty Stat that is not stored, so reading never adds
        // labels.
        return STATS.getOrDefault(label, new Stat());
    }

    /** Every measurement taken since the last reset. */
    public static Map<String, Stat> all() {
        return Collections.unmodifiableMap(STATS);
    }

    public static void reset() {
        // Only the per-label stats are cleared; the outermost total keeps counting.
        STATS.clear();
    }
}
