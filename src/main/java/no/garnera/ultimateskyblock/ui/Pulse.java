package no.garnera.ultimateskyblock.ui;

/** Sine-based pulse values for UI highlights; reduce-motion holds them steady at the high end. */
public final class Pulse {

    private Pulse() {}

    /** The current alpha between low and high over the given period; high when reduce-motion is on. */
    public static int alpha(boolean reduceMotion, long nowMs, double periodMs, int low, int high) {
        if (reduceMotion) return high;
        // Math.sin's range is mapped to 0..1. A period of 0 makes the argument infinite or NaN.
        double s = 0.5 + 0.5 * Math.sin(2 * Math.PI * nowMs / periodMs);
        // For example, with low 64, high 255 and s = 0.5, the result is 160.
        return (int) Math.round(low + (high - low) * s);
    }

    /** The current pulse fraction in 0..1; 1 when reduce-motion is on. */
    public static float unit(boolean reduceMotion, long nowMs, double periodMs) {
        if (reduceMotion) return 1.0f;
        return (float) (0.5 + 0.5 * Math.sin(2 * Math.PI * nowMs / periodMs));
    }
}
