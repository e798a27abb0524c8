/*
 * Pure integer checks that combine a skill level, per-tier unlock levels and per-tier pick counts.
 * They decide how many tiers are open, how many picks are waiting, and whether a pick or re-pick
 * is allowed. The arrays are indexed by tier, with the Oath at index 3 of the array that
 * tierLevels builds.
 */
package no.garnera.ultimateskyblock.skill;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.perks.MasonReach;

// Shared checks for when perk tiers open and may be picked.
public final class PerkRules {
    private PerkRules() {}

    // Tier k opens at perkLevels[k] (an unset tier stays shut), the Oath at oathLevel.
    public static int[] tierLevels(int[] perkLevels, int oathLevel) {
        // For example, perkLevels {5, 15} and oathLevel 50 give {5, 15, MAX_VALUE, 50}. Only the
        // first three config entries are read.
        int[] levels = new int[4];
        for (int tier = 0; tier < 3; tier++) {
            levels[tier] = tier < perkLevels.length ? perkLevels[tier] : Integer.MAX_VALUE;
        }
        levels[3] = oathLevel;
        return levels;
    }

    // The tier that the configured Mason farm level falls in.
    public static Perk.Tier masonTier(SkyblockConfig cfg) {
        return MasonReach.tier(cfg.masonFarmLevel, cfg.skillPerkLevels);
    }

    public static int masonLevel(SkyblockConfig cfg) {
        return cfg.masonFarmLevel;
    }

    /**
     * Counts every tier whose level is reached, without assuming the levels are in ascending
     * order.
     */
    public static int open(int level, int[] tierLevels) {
        int open = 0;
        for (int tierLevel : tierLevels) {
            if (level >= tierLevel) {
                open++;
            }
        }
        return open;
    }

    public static boolean mayPick(int level, int tier, int[] picked, int[] tierLevels, boolean free) {
        return tier >= 0 && tier < tierLevels.length
            && mayPickFrom(level, tierLevels[tier], tier, picked, free);
    }

    public static boolean mayPickFrom(int level, int openAt, int tier, int[] picked, boolean free) {
        return tier >= 0 && tier < picked.length
            && level >= openAt
            && (picked[tier] == 0 || free);
    }

    /**
     * picked needs at least as many entries as tierLevels. For example, level 20 with tierLevels
     * {5, 15, 30, 50} and picked {1, 0, 0, 0} gives 1, since only the second tier is open and
     * empty.
     */
    public static int pending(int level, int[] picked, int[] tierLevels) {
        int pending = 0;
        for (int tier = 0; tier < tierLevels.length; tier++) {
            if (level >= tierLevels[tier] && picked[tier] == 0) {
                pending++;
            }
        }
        return pending;
    }

    public static boolean mayRechoose(int tier, int[] picked) {
        // A re-pick needs an existing pick in that tier; the level is not checked again.
        return tier >= 0 && tier < picked.length && picked[tier] > 0;
    }
}
