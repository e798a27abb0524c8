package no.garnera.ultimateskyblock.skill;

/**
 * Marks a span during which any growth counts as natural growth (a sapling's random tick, or a
 * perk that advances it the same way), as opposed to bone meal or other forcing. Spans are opened
 * with {@link #enter} and closed with {@link #exit}; {@link #now} tells whether the current thread
 * is inside one.
 */
public final class NaturalGrowth {
    /**
     * Nesting depth of the current thread's span: counted rather than toggled so spans can nest,
     * and kept per thread so growth on one thread never counts as natural on another.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private NaturalGrowth() {
    }

    public static void enter() {
        // The int[1] is changed in place, so each thread's ThreadLocal is set only once.
        DEPTH.get()[0]++;
    }

    public static void exit() {
        // Each enter must be matched by one exit on the same thread; the callers close in finally.
        DEPTH.get()[0]--;
    }

    /** Whether the current thread is inside a natural-growth span. */
    public static boolean now() {
        // True while at least one span is open on this thread, however deeply they nest.
        return DEPTH.get()[0] > 0;
    }
}
