package no.garnera.ultimateskyblock.turn;

/**
 * Counts the ticks something is held; a gap longer than MAX_GAP resets
 * the count.
 */
public record HoldMeter(long lastTick, int held) {
    public static HoldMeter start(long now) { return new HoldMeter(now, 0); }

    /** Longest gap in ticks that does not reset the count. */
    private static final int MAX_GAP = 10;

    public HoldMeter next(long now) {
        long gap = now - lastTick;
        // A gap of exactly 10 ticks still counts, and the full gap is added to held.
        if (gap > MAX_GAP) return start(now);  // an absence, not a held breath
        // A time going backwards gives a negative gap, which lowers held.
        return new HoldMeter(now, held + (int) gap);
    }

    public boolean done(int need) { return held >= need; }
}
