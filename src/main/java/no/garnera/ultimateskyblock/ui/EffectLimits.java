package no.garnera.ultimateskyblock.ui;

/**
 * Caps and reduce-motion/reduce-flashes variants for screen effects. Pure math so the ramps are
 * unit-checkable.
 */
public final class EffectLimits {

    private EffectLimits() {}

    // --- Screen shake -------------------------------------------------------
    /** Hard cap on shake length, in ticks. */
    public static final int SHAKE_MAX_TICKS = 30;
    /** Peak shake, in degrees. */
    public static final float SHAKE_MAX_DEGREES = 1.0f;
    /** Offset cap: {@link #shakeOffset} clamps to it. */
    public static final float SHAKE_MAX_OFFSET = 0.06f;
    /** Degrees scaled to an offset and clamped to {@link #SHAKE_MAX_OFFSET}. */
    public static float shakeOffset(float budgetDegrees) {
        // Scales linearly and then clamps; at 1 degree the offset is 0.06, and at 2 degrees it is
        // still 0.06.
        return Math.max(-SHAKE_MAX_OFFSET,
                Math.min(SHAKE_MAX_OFFSET, budgetDegrees * SHAKE_MAX_OFFSET / SHAKE_MAX_DEGREES));
    }
    /** Minimum gap between shakes, in ticks. */
    public static final int SHAKE_GAP_TICKS = 200;
    /** Ease-in length and ease-out length, in ticks. */
    static final int SHAKE_EASE_IN = 4;
    static final int SHAKE_EASE_OUT = 10;
    /** Oscillation frequency, Hz. */
    static final float SHAKE_HZ = 8f;

    /**
     * Shake amplitude at {@code tick} ticks into the shake, out of {@code length}.
     *
     * <p>Shape: short ease-in, damped sine, ease-out taper that lands at zero.
     */
    public static float shakeAt(int tick, int length, float strength) {
        return shakeAt((float) tick, length, strength);
    }

    /**
     * Float-tick overload for sub-tick time. The ease-out span is
     * {@code min(SHAKE_EASE_OUT, length)}, so a short shake never eases out past its own length.
     */
    public static float shakeAt(float tick, int length, float strength) {
        // Lengths above SHAKE_MAX_TICKS are cut down to it, so a long request ends at tick 30.
        length = Math.min(length, SHAKE_MAX_TICKS);
        // Zero is returned outside [0, length), so a caller can step tick past the end without its
        // own bounds check.
        if (length <= 0 || strength <= 0 || tick < 0 || tick >= length) return 0;
        float in = Math.min(1f, tick / (float) SHAKE_EASE_IN);
        // For a length of 6 the ease-out span is 6, not 10, so out stays at or below 1 from the
        // very first tick.
        float out = Math.min(1f, (length - tick) / (float) Math.min(SHAKE_EASE_OUT, length));
        float envelope = smooth(in) * smooth(out);
        // At the last tick the damping comes to about e^-1.2, roughly 0.3 of the start.
        float damping = (float) Math.exp(-1.2f * tick / length);
        // tick / 20 converts ticks to seconds; at 8 Hz one cycle lasts 2.5 ticks.
        float wave = (float) Math.sin(2 * Math.PI * SHAKE_HZ * tick / 20.0);
        // A strength above 1 is clamped; it only switches the shake off when it is 0 or below.
        return SHAKE_MAX_DEGREES * Math.min(1f, strength) * envelope * damping * wave;
    }

    // --- Overworld apparition ------------------------------------------------
    /** One second at 20 tps. */
    public static final int APPARITION_TICKS = 20;
    /** Peak veil cover. */
    public static final float APPARITION_MAX_COVER = 0.6f;
    /** Ease-in and ease-out spans, in ticks. */
    private static final int APPARITION_FADE_IN = 3;
    private static final int APPARITION_FADE_IN_REDUCED = 8;
    private static final int APPARITION_FADE_OUT = 6;
    private static final int APPARITION_FADE_OUT_REDUCED = 8;
    /** Apparition brightness; halved under reduced flashes. */
    private static final float APPARITION_BRIGHTNESS = 0.75f;

    /**
     * Overlay alpha at {@code tick} of an apparition lasting {@link #APPARITION_TICKS}: linear
     * ease-in, linear ease-out, at most 1. Reduced flashes: slower onset and release.
     */
    public static float apparitionAlpha(int tick, boolean reduceFlashes) {
        if (tick < 0 || tick >= APPARITION_TICKS) return 0f;
        int in = reduceFlashes ? APPARITION_FADE_IN_REDUCED : APPARITION_FADE_IN;
        int out = reduceFlashes ? APPARITION_FADE_OUT_REDUCED : APPARITION_FADE_OUT;
        float peak = Math.min(1f, tick / (float) in);
        // On tick 19 this gives 1/6 normally and 1/8 with reduced flashes; the result is a
        // fraction of 1, and APPARITION_MAX_COVER is not applied here.
        float fadeOut = (APPARITION_TICKS - tick) / (float) out;
        return Math.min(peak, fadeOut);
    }

    /** Brightness scale, halved under reduced flashes. */
    public static float apparitionBrightness(boolean reduceFlashes) {
        return reduceFlashes ? APPARITION_BRIGHTNESS * 0.5f : APPARITION_BRIGHTNESS;
    }

    // --- Void fog ------------------------------------------------------------

    /** Void-fog alpha ceiling; drift is capped by {@link #FOG_MAX_DRIFT}, halved under
     *  reduce-motion. */
    public static final float FOG_MAX_ALPHA = 0.6f;
    /** Largest allowed per-frame alpha step. */
    public static final float FOG_MAX_ALPHA_STEP = 0.05f;
    public static final float FOG_MAX_DRIFT = 0.05f;
    /** Minimum depth below the player's feet, in blocks, for the fog. */
    public static final int FOG_MIN_DEPTH_BELOW_FEET = 6;

    public static boolean fogDepthOk(float depthBelowFeet) {
        return depthBelowFeet >= FOG_MIN_DEPTH_BELOW_FEET;
    }

    public static boolean fogOk(float maxAlpha, float maxAlphaStep, float drift, boolean reduceMotion) {
        // Reduce-motion halves the allowed drift to 0.025; the alpha limits stay the same.
        float driftCap = reduceMotion ? FOG_MAX_DRIFT / 2f : FOG_MAX_DRIFT;
        return maxAlpha <= FOG_MAX_ALPHA
                && maxAlphaStep <= FOG_MAX_ALPHA_STEP
                && drift <= driftCap;
    }

    private static float smooth(float x) {
        // This expects x in [0, 1]; the callers clamp only the upper end.
        return x * x * (3 - 2 * x); // smoothstep
    }
}
