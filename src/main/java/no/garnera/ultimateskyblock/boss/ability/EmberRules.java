package no.garnera.ultimateskyblock.boss.ability;

/** Pure rules of the Ember Cauldron, minus the level, block and spawner bookkeeping. */
public final class EmberRules {
    private EmberRules() {}

    /**
     * @return the Blazes a spawn gets on top, zero when the cauldron is out, paused,
     * outside the range, or the extra or radius is disabled
     */
    public static int extra(boolean lit, boolean paused, double distanceSq, int radius, int extra) {
        if (!lit || paused || extra <= 0 || radius <= 0) return 0;
        // The radius is inclusive; squaring in double avoids int overflow.
        if (distanceSq > (double) radius * radius) return 0;
        return extra;
    }

    /** @return how many of {@code wanted} blazes fit under {@code max} beside {@code nearby} */
    public static int room(int nearby, int max, int wanted) {
        // Never negative, even when nearby already exceeds max.
        return Math.max(0, Math.min(wanted, max - nearby));
    }
}
