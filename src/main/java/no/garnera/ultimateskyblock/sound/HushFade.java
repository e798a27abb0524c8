package no.garnera.ultimateskyblock.sound;

/**
 * The master-volume envelope behind the moment hush: fade down, hold silent, fade back up.
 * The envelope is ticked once per client tick, and {@link #factor()} is the attenuation to
 * apply to the volume.
 *
 * <p>Requests coalesce: asking again during the fade down or the silence extends the hold;
 * asking during the fade up turns back down from the current level, without a jump.
 */
public final class HushFade {

    /** Fade down / fade up, in client ticks. The hush is a moment, not a cut. */
    public static final int DOWN = 10, UP = 20;
    /** Longest silence one request may hold, in client ticks. */
    public static final int MAX_HOLD = 600;

    // phase time in ticks since the request; <0 = idle. Down phase is [0, DOWN);
    // hold is [DOWN, holdEnd]; up phase is (holdEnd, holdEnd+UP).
    private int elapsed = -1;
    /**
     * The last tick of silence; the fade up ends at holdEnd + UP.
     */
    private int holdEnd;

    /**
     * Request a hush of {@code holdTicks} of silence, clamped to [0, MAX_HOLD].
     * Joins an active request (the hold extends, never shortens); a request
     * DURING the recovery fades back out again from the current level \u2014 continuity, not
     * a jump \u2014 and only a hush that had fully ended starts from full volume.
     */
    public void begin(int holdTicks) {
        // For example, 1000 is clamped to 600 and -5 to 0.
        int hold = Math.max(0, Math.min(MAX_HOLD, holdTicks));
        if (elapsed < 0) {
            elapsed = 0;
            holdEnd = DOWN + hold;
        } else if (elapsed <= holdEnd) {
            // The new hold counts from now, or from the end of the fade down if still fading, and
            // never shrinks the old end.
            holdEnd = Math.max(holdEnd, Math.max(elapsed, DOWN) + hold);
        } else {
            // Maps the current volume onto the fade-down ramp. At a factor of 0.5 it restarts at
            // elapsed 5, also 0.5 volume.
            elapsed = Math.round(DOWN * (1f - factor())); // recovery tail: continue the fade downward
            holdEnd = DOWN + hold;
        }
    }

    /** The envelope's own clock \u2014 call once per client tick. */
    public void tick() {
        if (elapsed >= 0) {
            elapsed++;
            // The hush goes idle at holdEnd + UP, which is exactly where factor would reach 1.
            if (elapsed >= holdEnd + UP) elapsed = -1;
        }
    }

    /** The attenuation to fold into the live volume: 1.0 open, 0.0 silent. */
    public float factor() {
        if (elapsed < 0) return 1f;
        // Linear ramp: at elapsed 5 with DOWN 10, factor is 0.5.
        if (elapsed < DOWN) return 1f - elapsed / (float) DOWN;
        if (elapsed <= holdEnd) return 0f;
        // Linear rise; 10 ticks past holdEnd with UP 20 gives 0.5.
        return Math.min(1f, (elapsed - holdEnd) / (float) UP);
    }

    /** True while the hush curve is running. */
    public boolean active() { return elapsed >= 0; }

    /**
     * Drops straight back to full volume, with no fade up.
     */
    public void reset() { elapsed = -1; }
}
