package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.List;

/** Pure model for the HUD's perk charge pips: given count and cap, which pips are filled and
 *  what the numeric label reads. **/
public final class PerkHudModel {
    private PerkHudModel() {}

    /** Binary pips: [max] entries, filled before empty. Cap <= 1 draws nothing. **/
    public static List<Boolean> pips(int charges, int max) {
        // A cap of 0 or 1 draws nothing, so single-charge perks show no pips.
        if (max <= 1) return List.of();
        // Clamped into [0, max]. For example, charges 7 with max 4 gives 4 filled; -2 gives 0.
        int held = Math.max(0, Math.min(charges, max));
        List<Boolean> pips = new ArrayList<>(max);
        for (int i = 0; i < max; i++) pips.add(i < held);
        return List.copyOf(pips);
    }

    /** Numeric side label: "held/max", or empty when the cap is 1 or less. **/
    public static String label(int charges, int max) {
        if (max <= 1) return "";
        // Uses the same clamp as pips. For example, (7, 4) reads "4/4".
        return "%s/%s".formatted(Math.max(0, Math.min(charges, max)), max);
    }
}
