package no.garnera.ultimateskyblock.skill.perks;

import no.garnera.ultimateskyblock.skill.Perk;

/**
 * The Mason's reach pings, pure so they can be tested.
 */
public final class MasonReach {
    /** Ticks between announcements for one claim. */
    public static final long NOTE_TICKS = 1_200L;

    private MasonReach() {
    }

    /**
     * Whether this claim may announce at {@code now}. A clock that has run
     * backwards also counts as due.
     */
    public static boolean noteDue(Long last, long now) {
        // A null last time means the claim has never announced, so it is due.
        return last == null || now < last || now - last >= NOTE_TICKS;
    }

    /**
     * The highest tier whose level requirement the level meets. A level below
     * every tier reads as novice.
     */
    public static Perk.Tier tier(int level, int[] perkLevels) {
        Perk.Tier[] tiers = { Perk.Tier.NOVICE, Perk.Tier.JOURNEYMAN, Perk.Tier.EXPERT };
        Perk.Tier found = Perk.Tier.NOVICE;
        // Tiers are checked in order and a later match overwrites an earlier one; a short
        // perkLevels array simply leaves out the higher tiers.
        for (int i = 0; i < Math.min(tiers.length, perkLevels.length); i++) {
            if (perkLevels[i] <= level) {
                found = tiers[i];
            }
        }
        return found;
    }
}
