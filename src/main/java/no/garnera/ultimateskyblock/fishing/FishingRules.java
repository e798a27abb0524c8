package no.garnera.ultimateskyblock.fishing;

/** The pure numbers behind fishing, with no Minecraft types. */
public final class FishingRules {
    /** Grade indices. */
    public static final int COMMON = 0;
    public static final int FINE = 1;
    public static final int TROPHY = 2;
    public static final int MYTHIC = 3;

    /**
     * Reward multiplier for a material: the inverse square root of the wait factor (clamped to 0.01..1),
     * capped at {@code cap} (at least 1).
     */
    public static double materialReward(double waitFactor, double cap) {
        // Wait factor 0.25 gives sqrt(4) = 2, then capped; the 0.01 floor gives at most 10 before
        // the cap.
        return Math.min(Math.max(1.0, cap), Math.pow(1.0 / Math.max(0.01, Math.min(1.0, waitFactor)), 0.5));
    }

    private FishingRules() {}

    /** Expected wait for a uniform roll between min and max, after lure and floored. */
    public static double expectedWait(int min, int max, int floor, int lure) {
        // Accepts min and max in either order.
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        double sum = 0.0;
        for (int w = lo; w <= hi; w++) {
            // Lure shortens every possible wait equally, but no wait goes below the floor; min 5,
            // max 7, lure 3, floor 3 gives (3 + 3 + 4) / 3, about 3.33.
            sum += Math.max(floor, w - lure);
        }
        return sum / (hi - lo + 1);
    }

    /** A roll's wait after lure, scaled by the factor and floored. */
    public static int wait(int rolled, int lure, int floor, double factor) {
        return Math.max(floor, (int) Math.round((rolled - lure) * factor));
    }

    /** Share of the weight on the first table, capped at the configured life share. */
    public static double lifeShare(int[] weights, double voidLifeShare) {
        double total = total(weights);
        // Clamped to 0..voidLifeShare; with no positive weight the share is 0.
        return total <= 0 ? 0.0 : Math.max(0.0, Math.min(voidLifeShare, weights[COMMON] / total));
    }

    /** Rate of the non-life share per unit of wait. */
    public static double rate(double lifeShare, double wait) {
        return (1.0 - lifeShare) / Math.max(1.0, wait);
    }

    /**
     * Share of each table once the life share is taken out: the other tables are scaled up by it, and the first
     * table gets what is left.
     */
    public static double[] tableShares(int[] weights, double lifeShare) {
        double total = total(weights);
        double[] shares = new double[weights.length];
        if (total <= 0) {
            shares[COMMON] = 1.0;
            return shares;
        }
        double rest = 1.0;
        for (int i = 1; i < weights.length; i++) {
            // Scaled up by 1 / (1 - lifeShare); a lifeShare of 1 divides by zero, and the common
            // share then falls to 0.
            shares[i] = (weights[i] / total) / (1.0 - lifeShare);
            rest -= shares[i];
        }
        // If the scaled shares exceed 1, common gets 0 rather than a negative share.
        shares[COMMON] = Math.max(0.0, rest);
        return shares;
    }

    /** Weighted pick: maps {@code u} (0..1) onto the shares, ignoring negative ones. */
    public static int pick(double[] shares, double u) {
        double total = 0;
        for (double s : shares) {
            total += Math.max(0, s);
        }
        // u is scaled by the sum of the non-negative shares, so shares need not add up to 1.
        double at = u * total;
        for (int i = 0; i < shares.length; i++) {
            double s = Math.max(0, shares[i]);
            if (at < s) {
                return i;
            }
            at -= s;
        }
        // Reached only when u is at least 1 or all shares are zero.
        return shares.length - 1;
    }

    /** Salvage pity reduced by the life share. */
    public static int pityTable(int salvagePity, double voidLifeShare) {
        return (int) Math.round(salvagePity * (1.0 - voidLifeShare));
    }

    /**
     * Whether pity is due. Before the first drop has been dealt, {@code firstPity} (when set) is used on its own;
     * after that the shared pity applies.
     */
    public static boolean pityDue(int dry, boolean firstDealt, int firstPity, int pity, double lifeShare) {
        // A firstPity of 0 or less means the shared pity applies from the start.
        if (!firstDealt && firstPity > 0) {
            return dry >= firstPity;
        }
        return dry >= pityTable(pity, lifeShare);
    }

    /**
     * This catch's grade: the best pick over all draws, raised to mythic or at least trophy when the
     * respective pity is due.
     */
    public static int grade(double[] draws, double[] weights, int sinceTrophy, int sinceMythic,
            int pityTrophy, int pityMythic) {
        int best = COMMON;
        for (double u : draws) {
            best = Math.max(best, pick(weights, u));
        }
        // Counts the current catch (+1); mythic pity outranks trophy pity, and a pity of 0 or less
        // is off.
        if (pityMythic > 0 && sinceMythic + 1 >= pityMythic) {
            return MYTHIC;
        }
        if (pityTrophy > 0 && sinceTrophy + 1 >= pityTrophy) {
            // Trophy pity only raises the grade, so a drawn mythic stays mythic.
            return Math.max(best, TROPHY);
        }
        return best;
    }

    /** Size for a grade: a position within the grade's band of min..max, set by the mean of two draws. */
    public static int size(int grade, int min, int max, double u1, double u2) {
        double lo = switch (grade) {
            case FINE -> 0.6;
            case TROPHY -> 0.9;
            case MYTHIC -> 0.99;
            default -> 0.0;
        };
        double hi = switch (grade) {
            case FINE -> 0.9;
            case TROPHY -> 0.99;
            case MYTHIC -> 1.25; // mythics can exceed max
            default -> 0.6;
        };
        // The mean of two draws bunches sizes toward the middle of the band; min 10, max 110,
        // TROPHY, t 0.5 gives 10 + 100 * 0.945 = 104.5, rounded to 105.
        double t = (u1 + u2) / 2.0;
        return (int) Math.round(min + (max - min) * (lo + (hi - lo) * t));
    }

    private static double total(int[] weights) {
        double total = 0;
        for (int w : weights) {
            total += Math.max(0, w);
        }
        return total;
    }
}
