package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Pure rules for {@link Mutation}: the mutation chance, which variants a catch qualifies for, and the pick.
 */
public final class MutationRules {
    /** Known variant ids. */
    private static final List<String> IDS = List.of("pale", "gorged", "lit", "stormbound", "hollow");

    private MutationRules() {
    }

    public static List<String> ids() {
        return IDS;
    }

    /** Chance for this catch: base + per-point dread + band bonus + surge bonus, capped. */
    public static double chance(double base, double perDread, int dread, double bandBonus, int bandIndex,
                                boolean surge, double surgeBonus, double cap) {
        return chance(base, perDread, dread, bandBonus, bandIndex, surge, surgeBonus, cap, 1.0);
    }

    /** The same, with {@code bandFactor} multiplying the band bonus. */
    public static double chance(double base, double perDread, int dread, double bandBonus, int bandIndex,
                                boolean surge, double surgeBonus, double cap, double bandFactor) {
        // Band 2 counts one band bonus and band 3 or deeper counts two; shallower bands count
        // none.
        double bands = bandIndex >= 3 ? 2 : bandIndex == 2 ? 1 : 0;
        // Only an upper cap applies. For example, base 0.05, per dread 0.001 with dread 20, band
        // bonus 0.03 in band 3 with factor 1, and surge 0.02 give 0.05 + 0.02 + 0.06 + 0.02 =
        // 0.15, then min(cap, 0.15).
        return Math.min(cap, base + perDread * dread + bandBonus * bands * bandFactor + (surge ? surgeBonus : 0));
    }

    /** Factor for the band bonus: {@code factor} at night, when {@code gone}, in band 2 or deeper; otherwise 1. */
    public static double bandFactor(boolean night, boolean gone, int bandIndex, double factor) {
        return night && gone && bandIndex >= 2 ? factor : 1.0;
    }

    /**
     * Variants are added in a fixed order, and pick indexes into that order, so reordering these
     * checks changes which roll gives which variant.
     */
    public static List<String> eligible(boolean night, boolean newOrFullMoon, int bandIndex, boolean lanternOffhand,
                                        int dreadStage, boolean stormy) {
        List<String> out = new ArrayList<>();
        if (night && newOrFullMoon) {
            out.add("pale");
        }
        if (bandIndex >= 2) {
            out.add("gorged");
        }
        if (night && lanternOffhand && dreadStage >= 1) {
            out.add("lit");
        }
        if (stormy) {
            out.add("stormbound");
        }
        if (dreadStage >= 2) {
            out.add("hollow");
        }
        return out;
    }

    /** The variant for a roll in [0,1); nothing when nothing qualified. */
    public static @Nullable String pick(List<String> eligible, double roll) {
        // The Math.min guards against the index reaching the list size. For example, with 3
        // eligible variants a roll of 0.7 gives index 2.
        return eligible.isEmpty() ? null : eligible.get(Math.min(eligible.size() - 1, (int) (roll * eligible.size())));
    }
}
