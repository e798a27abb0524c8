package no.garnera.ultimateskyblock.ui;

/**
 * When the HUD quietly gives up the room. Events reset a timestamp; collapse is a matter of how long ago that was.
 */
public final class CollapseClock {
    private final long quietMs;
    // Far past, not zero: an unchanged clock reads "collapsed" and never needs initializing.
    private long lastActive = Long.MIN_VALUE / 2;

    public CollapseClock(int seconds) {
        // A long is used so that large second counts don't overflow int when multiplied.
        this.quietMs = seconds * 1000L;
    }

    public void changed(long nowMs) {
        lastActive = nowMs;
    }

    /**
     * Marks activity at {@code nowMs}, the same as {@link #changed(long)}.
     */
    public void touch(long nowMs) {
        lastActive = nowMs;
    }

    public boolean collapsed(long nowMs, boolean alwaysOpen) {
        return !alwaysOpen && nowMs - lastActive >= quietMs;
    }
}
