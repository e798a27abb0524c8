package no.garnera.ultimateskyblock.ui;

/** One perk-key binding's resolver: turns raw press state into tap / hold callbacks. Ticked
 *  once per client tick with the current key state, it returns the single callback (if any)
 *  to fire. Nothing here touches a client type. **/
public final class PerkKeyMode {

    /** The three binding styles. **/
    public enum Mode { HOLD, DOUBLE_TAP, SNEAK }

    /** The callback to fire this tick. **/
    public enum Press { TAP, HOLD }

    /** Double-tap window: two presses within this read as one double-tap. **/
    public static final long DOUBLE_MS = 350;

    private final Mode mode;
    private final long holdMs;
    // When the current press went down; -1 = key up.
    private long downSince = -1;
    private boolean fired;            // the current press already fired HOLD
    /**
     * Holds a first tap awaiting its pair. TAP is reported late, after DOUBLE_MS has passed
     * without a second press.
     */
    private long tapAt = -1;          // DOUBLE: when the last UNPAIRED tap landed (-1 = none)

    public PerkKeyMode(Mode mode, long holdMs) {
        this.mode = mode;
        this.holdMs = holdMs;
    }

    /** Advance one client tick. {@code down} = keybind held; {@code sneaking} = player sneaking
     *  (read by SNEAK mode). Returns the callback to fire, else null. **/
    public Press tick(long now, boolean down, boolean sneaking) {
        return switch (mode) {
            case HOLD -> hold(now, down);
            case SNEAK -> sneak(now, down, sneaking);
            case DOUBLE_TAP -> doubleTap(now, down);
        };
    }

    /** How long the current press has been down (0 when up). **/
    public long heldMs(long now) {
        return downSince < 0 ? 0 : now - downSince;
    }

    /** Drop all pending state. Safe to call any tick; the next press starts fresh. **/
    public void reset() {
        downSince = -1;
        fired = false;
        tapAt = -1;
    }

    public Mode mode() { return mode; }

    public long holdMs() { return holdMs; }

    // HOLD: fire HOLD once the key has been down for holdMs; a shorter press reports TAP on release.
    private Press hold(long now, boolean down) {
        if (down) {
            // The first down tick only stamps the time, so HOLD is reported no sooner than the
            // next tick.
            if (downSince < 0) { downSince = now; fired = false; }
            else if (!fired && now - downSince >= holdMs) { fired = true; return Press.HOLD; }
            return null;
        }
        return release();
    }

    // SNEAK: a press that lands while sneaking fires HOLD at once; otherwise release reports TAP.
    private Press sneak(long now, boolean down, boolean sneaking) {
        if (down) {
            // Sneaking is sampled only on the first down tick. Starting to sneak mid-press does
            // not turn it into HOLD.
            if (downSince < 0) { downSince = now; fired = sneaking; return sneaking ? Press.HOLD : null; }
            return null;
        }
        return release();
    }

    // DOUBLE_TAP: a quick tap is reported LAZILY -- it waits out the window for a second tap,
    // firing TAP only once the window lapses; a second tap inside it fires HOLD immediately.
    private Press doubleTap(long now, boolean down) {
        if (down) {
            if (downSince < 0) {
                downSince = now;
                // The window is inclusive: a second press exactly 350 ms after the first release
                // reports HOLD.
                if (tapAt >= 0 && now - tapAt <= DOUBLE_MS) { tapAt = -1; fired = true; return Press.HOLD; }
                fired = false;
                // A stale unpaired tap (window already lapsed, pending TAP not yet flushed) fires
                // now and leaves this press as a fresh first tap.
                if (tapAt >= 0) { tapAt = -1; return Press.TAP; }
            }
            return null;
        }
        if (downSince >= 0) {
            // Returns null on release. The TAP of a lone tap is reported on a later up tick or at
            // the next press.
            boolean second = fired;   // this press completed the double-tap -- no pending for it
            downSince = -1;
            if (!second) tapAt = now; // lone tap: leave it pending, report once the window lapses
            return null;
        }
        // Requires the key to be up. If the key stays down, the stale tap is reported at the next
        // press instead, via the branch above.
        if (tapAt >= 0 && now - tapAt > DOUBLE_MS) { tapAt = -1; return Press.TAP; }   // window lapsed
        return null;
    }

    private Press release() {
        if (downSince < 0) return null;
        // A press that already fired HOLD reports nothing on release, so each press yields exactly
        // one callback.
        boolean tap = !fired;
        downSince = -1;
        return tap ? Press.TAP : null;
    }
}
