package no.garnera.ultimateskyblock.ui;

import java.util.function.LongSupplier;

/** Lets a toast show at most once per gap window, with the gap taken from ToastTiming. */
public final class ToastGate {

    private final LongSupplier clock;
    /**
     * The initial value is halved so that now minus lastShown cannot overflow, which lets the
     * first toast always show.
     */
    private long lastShown = Long.MIN_VALUE / 2;

    public ToastGate(LongSupplier clock) { this.clock = clock; }

    /** True when a toast may show now; records the time when it does. */
    public boolean tryShow(double notificationMultiplier) {
        long now = clock.getAsLong();
        // The gap is read on every call, so a change to the multiplier takes effect at once.
        if (now - lastShown >= ToastTiming.gapMs(notificationMultiplier)) { lastShown = now; return true; }
        return false;
    }
}
