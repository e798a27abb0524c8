package no.garnera.ultimateskyblock.fishing;

import java.util.function.IntSupplier;

/**
 * A legendary's strikes: cues arrive on a schedule, each opens a window to press in, and a press
 * outside an open window, or while locked, locks the player out for a moment.
 *
 * Pure arithmetic over ticks.
 */
public final class LegendDuel {

    /** Where the duel stands. Once it settles, it stays settled. */
    public enum State { WAITING, OPEN, LANDED, SLIPPED;
        public boolean over() { return this == LANDED || this == SLIPPED; }
    }

    /** What a press turned into. */
    public enum Press { HIT, LOCKED, OUTSIDE, OVER }

    /** What the tick said happened, so the caller can frame it without reading state back. */
    public enum Event { NONE, CUE, MISS }

    private final long[] cues;
    private final int needed;
    private final int lockTicks;

    /**
     * strike advances only in close, so each cue is counted once, as either a hit or a miss.
     */
    private int strike;    // the next cue not yet heard
    private int hits, misses;
    /**
     * -1 marks no open window.
     */
    private long opened = -1, closes = -1;
    private int window;
    /**
     * Starts at Long.MIN_VALUE so a first press is never locked.
     */
    private long lockedUntil = Long.MIN_VALUE;
    private State state = State.WAITING;

    /**
     * @param start    the server tick the fight began
     * @param gaps     ticks between strikes, cue {@code i} landing {@code gaps[i]} after cue
     *                 {@code i-1} (cue 0 after {@code gaps[0]}); each at least 1
     * @param needed   hits that land it, clamped to {@code [1, gaps.length]}
     */
    public LegendDuel(long start, int[] gaps, int needed, int lockTicks) {
        this.cues = new long[gaps.length];
        long at = start;
        // Each gap is raised to at least 1, so cues strictly increase; e.g. start 100 with gaps
        // {20, 0, 5} gives 120, 121, 126.
        for (int i = 0; i < gaps.length; i++) { at += Math.max(1, gaps[i]); cues[i] = at; }
        // An empty gaps array still gives needed 1, so that duel can never land; its state only
        // settles once a window closes.
        this.needed = Math.max(1, Math.min(needed, gaps.length));
        this.lockTicks = Math.max(0, lockTicks);
    }

    /** The strike window: {@code base} widened by {@code perMate} per sneaker, the bonus capped at
     * {@code max}; never below 1 tick. */
    public static int windowTicks(int base, int sneakers, double perMate, double max) {
        // e.g. base 20, 3 sneakers at 0.25 each with max 0.5 gives a bonus of 0.5 and a window of
        // 30.
        double bonus = Math.min(Math.max(0.0, max), Math.max(0, sneakers) * Math.max(0.0, perMate));
        return Math.max(1, (int) Math.round(base * (1.0 + bonus)));
    }

    /** A gap between strikes, picked from the inclusive range by {@code r} in {@code [0, 1)}. */
    public static int gap(int min, int max, double r) {
        int lo = Math.min(min, max), hi = Math.max(min, max);
        // The min caps r at 1.0 or more to hi; e.g. range 10..20 with r 0.5 gives 10 + floor(5.5)
        // = 15.
        return lo + (int) Math.min(hi - lo, Math.floor(Math.max(0, r) * (hi - lo + 1)));
    }

    /** Advance to {@code now}. At most one event per call. */
    public Event tick(long now, IntSupplier windowTicks) {
        if (state.over()) return Event.NONE;
        if (state == State.OPEN) {
            // The window closes at closes itself, so it lasts exactly window ticks.
            if (now < closes) return Event.NONE;
            misses++;
            close();
            return Event.MISS;
        }
        // Only one cue opens per call, so cues missed during a long gap between calls open in turn
        // on later ticks.
        if (strike < cues.length && now >= cues[strike]) {
            window = Math.max(1, windowTicks.getAsInt());
            opened = now;
            closes = now + window;
            state = State.OPEN;
            return Event.CUE;
        }
        return Event.NONE;
    }

    /** A press. Any press that isn't a hit (re)starts the lock for {@link #lockTicks}. */
    public Press press(long now) {
        if (state.over()) return Press.OVER;
        boolean open = state == State.OPEN && now >= opened && now < closes;
        // A press inside the window while locked still counts as a fault and extends the lock.
        if (open && now >= lockedUntil) {
            hits++;
            close();
            return Press.HIT;
        }
        lockedUntil = now + lockTicks;
        return open ? Press.LOCKED : Press.OUTSIDE;
    }

    private void close() {
        opened = -1;
        closes = -1;
        strike++;
        if (hits >= needed) state = State.LANDED;
        // More misses than strikes left to spare: no press from here can land it.
        else if (misses > cues.length - needed) state = State.SLIPPED;
        else state = State.WAITING;
    }

    public State state() { return state; }
    public int hits() { return hits; }
    public int misses() { return misses; }
    public int strike() { return strike; }
    public int strikes() { return cues.length; }
    public int needed() { return needed; }
    /** The window the latest strike got, in ticks. */
    public int window() { return window; }
    public int locked(long now) { return lockedUntil > now ? (int) (lockedUntil - now) : 0; }
    /** Whether a strike window is open as of {@code now}. */
    public boolean open(long now) { return state == State.OPEN && now >= opened && now < closes; }
    public long cue(int i) { return cues[i]; }
    public long closes() { return closes; }
}
