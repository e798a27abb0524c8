package no.garnera.ultimateskyblock.boss.ability;

/** Pure range and factor rules of conduit buffs, minus the registry bookkeeping. */
public final class ConduitRules {
    private ConduitRules() {}

    /** @return {@code factor} when at least one conduit reaches, otherwise no change at all */
    public static double factor(int conduitsInRange, double factor) {
        // The factor applies once whether one or many conduits reach; zero or negative counts give
        // the neutral 1.0.
        return conduitsInRange > 0 ? factor : 1.0;
    }

    /** @return whether a conduit {@code radius} away reaches a target {@code distanceSquared} away */
    public static boolean inRange(double distanceSquared, int radius) {
        // Compares squared distances to avoid a square root; the cast to double keeps large radii
        // from overflowing int. A radius of 5 reaches a target up to 25 squared blocks away.
        return distanceSquared <= (double) radius * radius;
    }
}
