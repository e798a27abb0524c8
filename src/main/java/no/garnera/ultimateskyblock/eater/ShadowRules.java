package no.garnera.ultimateskyblock.eater;

import net.minecraft.core.BlockPos;

import no.garnera.ultimateskyblock.ui.EffectLimits;

public final class ShadowRules {
    private ShadowRules() {}

    /** Fog base alpha; zero by day, ramping in over the dusk edge. */
    public static final float FOG_ALPHA = 0.32f;
    /** Fog ramp across the dusk and dawn edges, game ticks. */
    public static final int FOG_RAMP_TICKS = 1500;
    /** Fog horizontal drift. */
    public static final float FOG_DRIFT = 0.02f;
    /** Ticks without a fog draw before the fallback applies. */
    public static final int FOG_FALLBACK_TICKS = 40;
    /** Shadow pass duration in ticks (10 s). */
    public static final int PASS_TICKS = 200;
    public static final float SHADOW_DARKNESS = 0.70f;
    /** Shadow alpha ceiling. */
    public static final float SHADOW_ALPHA = 0.55f;
    /** Fog colour. */
    public static final float[] FOG_RGB = { 0.55f, 0.60f, 0.68f };
    /** Segment spacing, blocks. */
    public static final float SEGMENT_SPACING = 6.0f;
    /** Segment count. */
    public static final int SEGMENTS = 8;

    /** Blocks over which the fog height fade ramps in. */
    public static final float FOG_HEIGHT_RAMP = 4.0f;
    /** Height fade step. */
    public static final float FOG_HEIGHT_STEP = 0.10f;

    /** Blocks over which the fight fog fade ramps in above the layer. */
    public static final float FIGHT_FOG_EYE_RAMP = 1.0f;
    /** Fight mix step. */
    public static final float FIGHT_MIX_STEP = 0.05f;
    /** Ease-in and ease-out ticks of a shadow pass. */
    public static final int PASS_EDGE_TICKS = 20;
    /** Half the distance the shadow travels during a pass, blocks. */
    public static final float PASS_HALF_TRAVEL = 60.0f;
    /** Largest look angle that counts as looking at the shadow. */
    public static final float LOOK_DEGREES = 15.0f;
    /** Look ticks before the shadow sinks. */
    public static final int LOOK_TICKS = 40;
    /** Ticks the sink takes. */
    public static final int SINK_TICKS = 20;

    /**
     * Fog fade over the night — full at night, zero by day: smoothstep of the
     * day clock over 13000..14500 and 21500..23000.
     */
    public static float fogFade(long clockTicks) {
        long time = EaterClock.timeOfDay(clockTicks);
        // Outside 13000..23000 of the day clock the fog is zero; the ramps cover 13000..14500 and
        // 21500..23000.
        if (time < 13000 || time >= 23000) return 0.0f;
        float up = smoothstep((time - 13000) / (float) FOG_RAMP_TICKS);
        float down = smoothstep((23000 - time) / (float) FOG_RAMP_TICKS);
        // Across the middle of the night both ramps are at 1, so the fade is full.
        return Math.min(up, down);
    }

    /**
     * Height fade against the fog layer: zero up to 6 blocks above it, full
     * once the feet are {@link #FOG_HEIGHT_RAMP} blocks higher.
     */
    public static float fogHeightFade(double feetY, double layerY) {
        float above = (float) (feetY - layerY);
        // Zero at or below 6 blocks above the layer and full at 10 blocks or more.
        return smoothstep((above - 6.0f) / FOG_HEIGHT_RAMP);
    }

    /**
     * Fight fade: 0 at or below the layer, 1 once the eye is
     * {@link #FIGHT_FOG_EYE_RAMP} blocks above it.
     */
    public static float fightFogFade(double eyeY, double layerY) {
        float above = (float) (eyeY - layerY);
        return smoothstep(above / FIGHT_FOG_EYE_RAMP);
    }

    /** Blends the clock-driven fog alpha toward {@link #FOG_ALPHA} by {@code fightMix}. */
    public static float fogBaseAlpha(long clockTicks, float fightMix) {
        return (1f - fightMix) * fogAlpha(clockTicks) + fightMix * FOG_ALPHA;
    }

    /** One step toward target, at most {@code maxStep}. */
    public static float approach(float current, float target, float maxStep) {
        // Clamps the change so it never overshoots: approach(0, 1, 0.05) is 0.05.
        return current + Math.max(-maxStep, Math.min(maxStep, target - current));
    }

    /** Effective alpha when {@code layers} copies composite. */
    public static float blended(float alpha, int layers) {
        // Stacking: alpha 0.5 drawn twice gives 0.75; zero layers give 0.
        return 1f - (float) Math.pow(1f - alpha, layers);
    }

    /** Semi-axis taper per segment. */
    public static float semiAxis(int segment) {
        // Segment 0 is 3.0 and segment 7 is 1.6; the value turns negative from segment 16.
        return 3.0f - 0.200f * segment;
    }

    /** Shadow colour channel: the fog colour darkened. */
    public static float shadowRgb(int channel) {
        return FOG_RGB[channel] * 0.3f;
    }

    /**
     * The angle in degrees between the direction to the target and the look
     * vector; 180 when the direction is too short to measure.
     */
    public static double angleDegrees(
            double dx,
            double dy,
            double dz,
            double lookX,
            double lookY,
            double lookZ) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0e-3) return 180.0;
        // Only the target direction is normalised, so the result is a true angle only for a unit
        // look vector.
        double cos = (dx * lookX + dy * lookY + dz * lookZ) / length;
        // Clamping guards acos against rounding just past ±1, which would give NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /** Fog alpha at a clock reading: {@link #FOG_ALPHA} scaled by the night fade. */
    public static float fogAlpha(long clockTicks) {
        return FOG_ALPHA * fogFade(clockTicks);
    }

    /** Fog drift, halved under reduce motion. */
    public static float fogDrift(boolean reduceMotion) {
        return reduceMotion ? FOG_DRIFT * 0.5f : FOG_DRIFT;
    }

    /** The fog alpha step checked against the effect limits. */
    public static float fogAlphaStep() {
        return 0.03232f;
    }

    /** Whether the fog layer stays within the effect limits: alpha, fade step and drift. */
    public static boolean fogWithinLimits(boolean reduceMotion) {
        return EffectLimits.fogOk(FOG_ALPHA, fogAlphaStep(), fogDrift(reduceMotion), reduceMotion);
    }

    /** True once {@link #FOG_FALLBACK_TICKS} ticks passed without a fog draw. */
    public static boolean fogMissing(int ticksWithoutDraw) {
        return ticksWithoutDraw >= FOG_FALLBACK_TICKS;
    }

    /**
     * The pass heading: a hash of the spawn position mapped to an angle in
     * radians. Deterministic, so the same spawn gives the same heading.
     */
    public static double heading(BlockPos spawn) {
        // ^ binds looser than *, so each coordinate is multiplied before the XOR.
        int h = spawn.getX() * 73856093 ^ spawn.getY() * 19349663 ^ spawn.getZ() * 83492791;
        // The low 16 bits map onto [0, 2π), never reaching 2π.
        return (h & 0xFFFF) / 65536.0 * 2.0 * Math.PI;
    }

    /**
     * Shadow alpha at a pass age: a smoothstep ease in and out over
     * {@link #PASS_EDGE_TICKS} (at most half the duration). Zero outside the pass.
     */
    public static float shadowAlpha(int age, int duration) {
        // Zero for a negative age, once the pass has ended, or for a non-positive duration.
        if (age < 0 || age >= duration || duration <= 0) return 0.0f;
        // Half the duration caps the ease, so short passes still ramp in and out; with 200 ticks
        // the ease is 20.
        int ease = Math.min(PASS_EDGE_TICKS, duration / 2);
        float in = ease == 0 ? 1.0f : Math.min(1.0f, (float) age / ease);
        float out = ease == 0 ? 1.0f : Math.min(1.0f, (float) (duration - age) / ease);
        return SHADOW_ALPHA * smoothstep(Math.min(in, out));
    }

    /**
     * Shadow travel along the pass axis, blocks: linear from −60 at the start
     * to +60 at the end; reduce motion halves the distance. Zero when the
     * duration is not positive.
     */
    public static float travel(float age, int duration, boolean reduceMotion) {
        float half = reduceMotion ? PASS_HALF_TRAVEL * 0.5f : PASS_HALF_TRAVEL;
        float phase = duration <= 0 ? 0.0f : age / duration;
        // At age 0 this is -half, at the midpoint 0, at the end +half; an age beyond the duration
        // travels past the end.
        return (duration <= 0 ? 0.0f : phase * 2.0f - 1.0f) * half;
    }

    /** Within {@link #LOOK_DEGREES} of the shadow. */
    public static boolean looking(double degrees) {
        // A negative angle never counts, so the 180 fallback and NaN both fail.
        return degrees >= 0.0 && degrees <= LOOK_DEGREES;
    }

    /** Look-hold accumulator: resets when the player looks away. */
    public static int lookTicks(int previous, boolean looking) {
        return looking ? previous + 1 : 0;
    }

    /** The look has been held for {@link #LOOK_TICKS}. */
    public static boolean sinks(int lookTicks) {
        return lookTicks >= LOOK_TICKS;
    }

    /** Sink remaining, 1→0 across {@link #SINK_TICKS}. */
    public static float sinkLeft(int sinkTicks) {
        // 0 ticks gives 1, 10 gives 0.5, and 20 or more gives 0.
        return Math.max(0.0f, Math.min(1.0f, 1.0f - sinkTicks / (float) SINK_TICKS));
    }

    private static float smoothstep(float x) {
        float t = Math.max(0.0f, Math.min(1.0f, x));
        return t * t * (3.0f - 2.0f * t);
    }
}
