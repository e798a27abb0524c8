package no.garnera.ultimateskyblock.ui;

/** The minimum gap between toasts, scaled by the notification multiplier. */
public final class ToastTiming {

    private ToastTiming() {}

    /** 4 seconds times the multiplier, clamped to 2-8 seconds. */
    public static long gapMs(double notificationMultiplier) {
        // For example, a multiplier of 0.25 gives 1000, which is clamped to 2000, and 3 gives
        // 12000, which is clamped to 8000.
        return Math.max(2000, Math.min(8000, Math.round(4000 * notificationMultiplier)));
    }
}
