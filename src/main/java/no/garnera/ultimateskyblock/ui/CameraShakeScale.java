package no.garnera.ultimateskyblock.ui;

public final class CameraShakeScale {
    private CameraShakeScale() {}

    /**
     * Returns 0 when shake is off or motion is reduced; otherwise the screen scale capped at 1
     * times the strength, capped at 1, so 0.5 and 3 give 1.
     */
    public static float of(boolean option, boolean reduceMotion, float screenEffectScale, float strength) {
        if (!option || reduceMotion || screenEffectScale <= 0 || strength <= 0) return 0;
        return Math.min(1, Math.min(1, screenEffectScale) * strength);
    }

    // A new shake may start once 200 ticks have passed, or if the clock went backwards.
    public static boolean mayStart(long lastStart, long now) {
        // A negative lastStart means no shake has started yet.
        return lastStart < 0 || now < lastStart || now - lastStart >= EffectLimits.SHAKE_GAP_TICKS;
    }
}
