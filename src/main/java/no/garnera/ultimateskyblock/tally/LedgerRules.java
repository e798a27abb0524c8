package no.garnera.ultimateskyblock.tally;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.garnera.ultimateskyblock.hall.HallRepairRules;

/**
 * Tallying rules for a tally's ledger, kept free of game objects.
 */
public final class LedgerRules {
    /** Hour rows kept: the twelve closed buckets of the hour plus the open one. */
    private static final int ROWS = 13;

    /** Game ticks per hour bucket. */
    public static final int BUCKET_TICKS = 6_000;

    /**
     * Closed buckets only; with the open one they span ROWS rows, so twelve 6000-tick buckets plus
     * the partial one cover the last hour.
     */
    public static final int BUCKETS = ROWS - 1;

    /** Column name for kinds the kind list could not afford. */
    public static final String OTHER = "other";

    /** The most orders whose best window is kept. */
    public static final int MAX_ORDERS = 12;
    /** Longest order id whose best window is kept. */
    public static final int MAX_ORDER_ID = 20;

    /** Idle seconds before a line counts as starved. */
    public static final int STARVED_GRACE_S = 10;

    /** Name bytes (each stored name plus two) the kind list may spend;
     * kinds past it tally into {@link #OTHER}. */
    public static final int NAME_BUDGET = 1_400;

    /** The vanilla namespace, left off stored kind names. */
    private static final String VANILLA = "minecraft:";

    /** A kind as saved: the vanilla namespace stripped. */
    static String stored(String kind) {
        return kind.startsWith(VANILLA) ? kind.substring(VANILLA.length()) : kind;
    }

    /** A saved kind back in full: a name without a namespace gets
     * vanilla's. */
    static String full(String saved) {
        return saved.indexOf(':') >= 0 ? saved : VANILLA + saved;
    }

    /** Counts consecutive idle seconds. {@link #second} returns
     * {@code 0} before {@link #STARVED_GRACE_S} is reached and whenever
     * the line is not idle, {@code 200} on that second and {@code 20}
     * on every one after; {@link #starved} asks whether it was reached. */
    public static final class Idle {
        private int seconds;

        /** Movement resets the idle count. */
        public void moved() {
            this.seconds = 0;
        }

        public int second(boolean idle) {
            if (!idle) {
                this.seconds = 0;
                return 0;
            }
            this.seconds++;
            if (this.seconds < STARVED_GRACE_S) {
                return 0;
            }
            // 200 on the second the grace is reached, 20 on each later idle second; with a
            // 10-second grace, seconds 1 to 9 give 0, second 10 gives 200, second 11 gives 20.
            return this.seconds == STARVED_GRACE_S ? 200 : 20;
        }

        public boolean starved() {
            return this.seconds >= STARVED_GRACE_S;
        }
    }

    /** Why a line stood still. */
    public enum Stop {
        BLOCKED,
        STARVED,
        UNATTENDED
    }

    private LedgerRules() { }

    /** Per-kind tallies: an hour of rotating buckets, today, the current
     * run, the best hours seen, best windows per order and stopped time.
     * A dawn is detected with {@link HallRepairRules#crossedDawn}. */
    public static final class Book {
        private final List<String> kinds = new ArrayList<>();
        private final int maxKinds;
        private final int[][] rows = new int[ROWS][];
        private int cursor;
        private int open;
        private final long[] today, run;
        private long passedRun;
        /** The best closed hour so far. */
        private long best;
        /** Each column's best closed hour. */
        private final long[] bestKinds;
        /** Best window total per order id. */
        private final Map<String, Integer> bestWindow = new LinkedHashMap<>();
        /** Ticks stopped, by reason. */
        private final long[] stopped = new long[Stop.values().length];
        private long day = -1L;

        /** Name bytes the kind list has spent so far, against
         * {@link #NAME_BUDGET}. */
        private int nameBytes;

        public Book(int maxKinds) {
            // At least one own column, so other() and passedColumn() never collide with each other
            // or with index zero.
            this.maxKinds = Math.max(1, maxKinds);
            // Each hour row holds maxKinds own columns, then OTHER's, then the passed-through
            // column; the per-kind vectors lack the passed column.
            for (int i = 0; i < ROWS; i++) this.rows[i] = new int[this.maxKinds + 2];
            this.today = new long[this.maxKinds + 1];
            this.run = new long[this.maxKinds + 1];
            this.bestKinds = new long[this.maxKinds + 1];
        }

        /** The column kinds beyond the list tally in: one past the kinds
         * the ledger can afford. */
        private int other() {
            return maxKinds;
        }

        /** The hour row's passed-through column, one past the other. */
        private int passedColumn() {
            return maxKinds + 1;
        }

        /**
         * The column for a kind: its own, added while the list has room
         * and name budget left, otherwise {@link #OTHER}'s.
         */
        private int column(String kind) {
            if (OTHER.equals(kind)) return other();
            int at = kinds.indexOf(kind);
            if (at >= 0) return at;
            // The cost counts the stored name, so "minecraft:stone" costs 5 + 2 = 7, not 17.
            int cost = stored(kind).length() + 2;
            // Both limits stop growth: the eighth kind past a limit of eight, or a name that would
            // push spent bytes past 1400, lands in the other column for good, since columns are
            // never freed.
            if (kinds.size() >= this.maxKinds || nameBytes + cost > NAME_BUDGET) {
                return other();
            }
            nameBytes += cost;
            kinds.add(kind);
            return kinds.size() - 1;
        }

        /**
         * {@link #column} without the writing: the kind's own column by the name it wears here,
         * {@link #OTHER}'s for an entry no kind claimed, -1 for a kind that was never known.
         */
        private int find(String kind) {
            return OTHER.equals(kind) ? other() : kinds.indexOf(kind);
        }

        /** Tallies one work: a fresh one under its kind for the hour,
         * today and the run; any other only as passed through. */
        public void add(String kind, boolean fresh) {
            // Works not fresh are counted only in the passed column and passedRun, never under a
            // kind, so they add nothing to hour(), today or best.
            if (!fresh) {
                this.rows[this.cursor][passedColumn()]++;
                this.passedRun++;
                return;
            }
            int c = column(kind);
            this.rows[this.cursor][c]++;
            this.today[c]++;
            this.run[c]++;
        }

        /** Advances the open bucket by {@code ticks}; each bucket closed
         * moves the cursor on, clears the new row and raises the best
         * records. */
        public void advance(int ticks) {
            // Negative ticks are ignored so the open bucket never runs backwards; a large step
            // closes several buckets in one call.
            this.open += Math.max(0, ticks);
            while (this.open >= BUCKET_TICKS) {
                this.open -= BUCKET_TICKS;
                this.cursor = (this.cursor + 1) % ROWS;
                // The row the cursor moves to held the oldest bucket; clearing it drops work older
                // than the hour before the new bucket fills.
                Arrays.fill(this.rows[this.cursor], 0);
                // The best records are raised only after clearing, so they see the just-closed
                // hour of twelve buckets without the discarded one.
                this.best = Math.max(this.best, hour());
                for (int c = 0; c <= other(); c++) this.bestKinds[c] = Math.max(this.bestKinds[c], hourColumn(c));
            }
        }

        /** A dawn arrived: the today column is clear, the run is not. */
        public void dawn() {
            Arrays.fill(this.today, 0);
        }

        /**
         * Clears today when the clock crossed a dawn since the day last seen, then remembers
         * the clock's day.
         */
        public void clock(long clock) {
            // A dawn is only looked for once a day has been seen; the first clock call after
            // construction or after a load with day -1 just records the day.
            if (this.day >= 0 && HallRepairRules.crossedDawn(this.day * 24_000L, clock)) dawn();
            // floorDiv keeps negative clocks on the day below: clock -1 gives day -1, not 0.
            this.day = Math.floorDiv(clock, 24_000L);
        }

        /** A line stood idle for a stretch of ticks, and why. */
        public void stopped(Stop why, int ticks) {
            this.stopped[why.ordinal()] += Math.max(0, ticks);
        }

        /** Total ticks stopped for one reason. */
        public long stoppedTicks(Stop why) {
            return this.stopped[why.ordinal()];
        }

        /** Works across the last hour. */
        public long hour() {
            long sum = 0;
            for (int[] row : this.rows)
                for (int c = 0; c <= other(); c++) sum += row[c];
            return sum;
        }

        /**
         * Works of one kind across the last hour; zero for a kind the books never saw.
         */
        public long hour(String kind) {
            int c = find(kind);
            return c < 0 ? 0 : hourColumn(c);
        }

        private long hourColumn(int c) {
            long sum = 0;
            for (int[] row : this.rows) sum += row[c];
            return sum;
        }

        /** Works of one kind today. {@link #OTHER} reads the merged
         * column, and a kind the books never saw reads zero. */
        public long today(String kind) {
            int c = find(kind);
            return c < 0 ? 0 : this.today[c];
        }

        /** Works of one kind this run. {@link #OTHER} reads the merged
         * column, and a kind the books never saw reads zero. */
        public long run(String kind) {
            int c = find(kind);
            return c < 0 ? 0 : this.run[c];
        }

        /** The best hour so far. */
        public long best() {
            // The open hour counts too, so a best reading never falls below the current hour.
            return Math.max(this.best, hour());
        }

        /** The best hour of one kind so far. */
        public long best(String kind) {
            int c = find(kind);
            return c < 0 ? 0 : Math.max(this.bestKinds[c], hourColumn(c));
        }

        /**
         * Raises an order's best window to {@code total}, capped to an int; ignores ids longer
         * than {@link #MAX_ORDER_ID} and new orders past {@link #MAX_ORDERS}.
         */
        public void raiseWindow(String order, long total) {
            // Negative totals clamp to 0 and large ones to Integer.MAX_VALUE; a zero value is
            // never stored.
            int value = (int) Math.min(Integer.MAX_VALUE, Math.max(0, total));
            // An order already kept may still rise once the map holds MAX_ORDERS entries; only new
            // ids are refused.
            if (value > 0 && order.length() <= MAX_ORDER_ID && (this.bestWindow.containsKey(order) || this.bestWindow.size() < MAX_ORDERS)) {
                this.bestWindow.merge(order, value, Math::max);
            }
        }

        /** The best window recorded for an order, zero if none. */
        public long bestWindow(String order) {
            return this.bestWindow.getOrDefault(order, 0);
        }

        /** Works that passed through this run. */
        public long passed() {
            return this.passedRun;
        }

        /** Works that passed through in the last hour. */
        public long passedHour() {
            long sum = 0;
            for (int[] row : this.rows) sum += row[passedColumn()];
            return sum;
        }

        /** Nothing to remember: no names earned, nothing tallied, no
         * open stretch. */
        public boolean isEmpty() {
            // today and run are not checked; they only grow under a kind or OTHER, and a kind
            // always joins the list first, so the missing cases are OTHER-only tallies.
            return this.kinds.isEmpty() && this.passedRun == 0 && this.best == 0 && this.bestWindow.isEmpty() && this.open == 0
                    && java.util.Arrays.stream(this.stopped).allMatch(v -> v == 0);
        }

        /** The names the columns carry, for the summary to print. */
        public List<String> kinds() {
            return Collections.unmodifiableList(this.kinds);
        }

        /** The book as a saved ledger, kind names stored without the
         * vanilla namespace. */
        public Ledger save() {
            int n = this.kinds.size();
            List<int[]> buckets = new ArrayList<>(ROWS);
            // Saved rows are n + 2 long, matching the shape of() checks for, whatever maxKinds
            // this book had.
            for (int[] row : this.rows) buckets.add(narrow(row, n));
            return new Ledger(1, this.kinds.stream().map(LedgerRules::stored).toList(), buckets, this.cursor, this.open, narrowLong(this.today, n),
                    narrowLong(this.run, n), passedHour(), this.passedRun, this.best, this.stopped.clone(), this.day,
                    java.util.Arrays.stream(narrowLong(this.bestKinds, n)).mapToInt(v -> (int) Math.min(Integer.MAX_VALUE, v)).toArray(),
                    java.util.Map.copyOf(this.bestWindow));
        }

        /**
         * Rebuilds a book from a saved ledger; saved kinds beyond this book's room or name budget
         * fold into {@link #OTHER}. Parts whose shape does not match are skipped.
         */
        public static Book of(Ledger saved, int maxKinds) {
            Book b = new Book(maxKinds);
            if (saved == null) return b;
            int n = saved.kinds().size();
            // This book's column for each saved column; the last saved
            // column is OTHER's.
            int[] map = new int[n + 1];
            // Kinds come back under their full names, so lookups match the names add() used; each
            // may still fold into OTHER if this book has less room.
            for (int i = 0; i < n; i++) map[i] = b.column(full(saved.kinds().get(i)));
            map[n] = b.other();
            // Buckets, cursor and open are restored together or not at all, keeping the cursor
            // tied to the rows it indexes.
            if (saved.buckets().size() == ROWS && saved.buckets().stream().allMatch(row -> row.length == n + 2)) {
                for (int r = 0; r < ROWS; r++) {
                    int[] from = saved.buckets().get(r);
                    // Adds, since several saved columns may fold into OTHER.
                    for (int c = 0; c <= n; c++) b.rows[r][map[c]] += Math.max(0, from[c]);
                    // Assigned, not added: only one saved column maps to the passed column.
                    b.rows[r][b.passedColumn()] = Math.max(0, from[n + 1]);
                }
                b.cursor = Math.floorMod(saved.cursor(), ROWS);
                // The open stretch stays under one bucket; a full bucket would be closed on the
                // next advance.
                b.open = Math.max(0, Math.min(BUCKET_TICKS - 1, saved.open()));
            }
            widen(b.today, saved.today(), map, n);
            widen(b.run, saved.run(), map, n);
            // Best records are maxima, so columns folded together take the
            // larger rather than their sum.
            if (saved.bestKinds().length == n + 1) {
                for (int c = 0; c <= n; c++)
                    b.bestKinds[map[c]] = Math.max(b.bestKinds[map[c]], Math.max(0, saved.bestKinds()[c]));
            }
            b.passedRun = Math.max(0, saved.passedRun());
            b.best = Math.max(0, saved.best());
            // Goes through raiseWindow so restored ids obey the same length, count and positive
            // limits as live ones.
            saved.bestWindow().forEach(b::raiseWindow);
            for (int i = 0; i < b.stopped.length && i < saved.stopped().length; i++)
                b.stopped[i] = Math.max(0, saved.stopped()[i]);
            // Saved as is, so -1 keeps the no-day-seen state across a load.
            b.day = saved.day();
            return b;
        }

        /**
         * Adds a saved per-kind vector into this book's columns through {@code map}; a vector of
         * the wrong length is skipped.
         */
        private static void widen(long[] into, long[] from, int[] map, int n) {
            if (from.length != n + 1) return;
            for (int c = 0; c <= n; c++) into[map[c]] += Math.max(0L, from[c]);
        }

        /** A per-kind vector cut to the kinds in use, then
         * {@link #OTHER}'s column. */
        private long[] narrowLong(long[] all, int n) {
            long[] out = new long[n + 1];
            System.arraycopy(all, 0, out, 0, n);
            out[n] = all[other()];
            return out;
        }

        /** An hour row cut to the kinds in use, then {@link #OTHER}'s
         * column, then the passed-through column. */
        private int[] narrow(int[] row, int n) {
            int[] out = new int[n + 2];
            System.arraycopy(row, 0, out, 0, n);
            out[n] = row[other()];
            out[n + 1] = row[passedColumn()];
            return out;
        }
    }
}
