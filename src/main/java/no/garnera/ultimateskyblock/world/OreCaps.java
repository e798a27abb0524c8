package no.garnera.ultimateskyblock.world;

/**
 * Catalyst caps by the team's mining levels.
 */
public final class OreCaps {

    private OreCaps() {
    }

    /**
     * Sum over the team's levels: 1 + percent/100 * level each, negative levels counting as 0.
     */
    public static double players(int[] miningLevels, int percent) {
        double sum = 0;
        // Each member counts at least 1; e.g. levels {10, -2} at 5 percent give 1.5 + 1.0 = 2.5.
        for (int level : miningLevels) sum += 1.0 + percent / 100.0 * Math.max(0, level);
        return sum;
    }
}
