package no.garnera.ultimateskyblock.trader;

/** The pity counter for offering ice, as pure rules. */
public final class IcePity {

    private IcePity() {}

    /** What a reading changes: whether this visit carries the pity, and
     *  the miss count the next reading starts from. */
    public record Step(boolean carry, int missed) {}

    /** Count visits where ice was wanted but not offered; once the
     *  count reaches {@code every}, the next such visit carries it.
     *  Any other visit, or {@code every} of zero or less, resets it. */
    public static Step next(int missed, boolean offered, boolean wanted, int every) {
        // Carrying resets the count to zero, so with every=3 the pattern runs miss, miss, miss,
        // then carry on the fourth wanted visit.
        if (every <= 0 || !wanted || offered) return new Step(false, 0); // off, not wanted, or offered: reset
        if (missed >= every) return new Step(true, 0);                 // enough misses: carry it
        return new Step(false, missed + 1);                             // another miss
    }

    /** Does the basin hold fewer than two water sources and ice
     *  combined? */
    public static boolean wanted(int water, int ice) {
        return water + ice < 2;
    }
}
