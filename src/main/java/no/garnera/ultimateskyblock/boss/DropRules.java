package no.garnera.ultimateskyblock.boss;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The arithmetic of a drop, without a server: the chance per kill, which rises by a step with every
 * miss and is certain at the ceiling, and how many kills it takes.
 */
public final class DropRules {

    /** How many kills the walks look ahead at most. */
    private static final int WALK = 1_000;

    private DropRules() {}

    /**
     * The chance after this many misses: certain once the ceiling is reached, otherwise the base chance
     * plus one step per miss, both scaled by the factor when heat applies, and capped at 1.
     */
    public static double chance(
            double chance, double step, int ceiling, int misses, boolean heat, double factor) {
        // With a ceiling of 5 the drop is certain on the fifth try, after 4 misses; a ceiling of 0
        // or less turns this off.
        if (ceiling > 0 && misses + 1 >= ceiling) {
            return 1.0;
        }
        double scale = heat ? factor : 1.0;
        // Heat scales both the base and the step: chance 0.05, step 0.02, 3 misses and factor 2
        // give 0.1 + 0.12 = 0.22.
        return Math.min(1.0, chance * scale + step * scale * misses);
    }

    /** Heat only applies to rare and very rare drops. */
    public static boolean heatApplies(Drops.Rarity rarity) {
        return rarity == Drops.Rarity.RARE || rarity == Drops.Rarity.VERY_RARE;
    }

    /** The kill by which half of all players have seen the drop. */
    public static int median(double chance, double step, int ceiling) {
        return quantile(chance, step, ceiling, 0.5);
    }

    /** The kill by which the share q of players have seen the drop, or 0 when not within WALK kills. */
    public static int quantile(double chance, double step, int ceiling, double q) {
        double alive = 1.0;
        for (int kill = 1; kill <= WALK; kill++) {
            // alive is the share of players who have still not seen the drop after this kill.
            alive *= 1.0 - chance(chance, step, ceiling, kill - 1, false, 1.0);
            // The 1e-12 margin keeps rounding error from pushing a kill that exactly reaches q on
            // to the next one.
            if (1.0 - alive >= q - 1e-12) {
                return kill;
            }
        }
        return 0;
    }

    /** The kill by which the drop is certain from a fresh start, or 0. */
    public static int worst(double chance, double step, int ceiling) {
        return sureBy(chance, step, ceiling, 0, false, 1.0);
    }

    /**
     * The kill by which the drop is certain after the given misses, or 0 when not within WALK. Walked
     * with the same chance formula as the roll, so both always agree.
     */
    public static int sureBy(double chance, double step, int ceiling, int misses, boolean heat, double factor) {
        // A negative miss count starts at 0.
        for (int m = Math.max(0, misses); m < WALK; m++) {
            if (chance(chance, step, ceiling, m, heat, factor) >= 1.0) {
                // m misses means the next try is kill m + 1.
                return m + 1;
            }
        }
        return 0;
    }

    /** Whether anyone in the crew is missing from knownBy. */
    public static boolean spare(Set<UUID> knownBy, Set<UUID> crew) {
        return !knownBy.containsAll(crew);
    }

    /** Who dealt the most damage — the killer on a tie, and on an empty ledger the killer alone. */
    public static UUID topDealer(List<UUID> players, List<Float> damage, UUID killer) {
        // Starts below any damage, so even a first entry of 0 takes the lead.
        float best = -1;
        UUID top = killer;
        for (int i = 0; i < players.size(); i++) {
            // damage is read at the same index as players, so it must be at least as long.
            float d = damage.get(i);
            if (d > best || (d == best && players.get(i).equals(killer))) {
                best = d;
                top = players.get(i);
            }
        }
        return top;
    }
}
