package no.garnera.ultimateskyblock.bestiary;

import java.util.List;
import java.util.Set;

/**
 * The armoured-era rules, kept pure. The gate opens on a full armour set,
 * any of the three metals per slot; festival keeps it shut.
 */
public final class EliteArmourRules {
    private static final String[] SLOTS = {"helmet", "chestplate", "leggings", "boots"};
    private static final String[] METALS = {"iron", "diamond", "netherite"};

    private EliteArmourRules() {}

    /** Gate open — from day `graceDays` unconditionally; with armour_early,
     *  also earlier for an island that banked a bar or wears armour.
     *  Festival never. */
    public static boolean open(int day, int graceDays, boolean armourEarly, boolean barBanked, boolean armourWorn,
            boolean festival) {
        // Festival is checked first, so it overrides both the day gate and the early path.
        if (festival) {
            return false;
        }
        // With graceDays 5, day 5 opens the gate anyway; on day 2 it opens only with armourEarly
        // and either a banked bar or worn armour.
        return day >= graceDays || (armourEarly && (barBanked || armourWorn));
    }

    /** Full set: every slot holds an iron, diamond or netherite piece;
     *  the metals may be mixed across slots. */
    public static boolean fullIron(List<String> wornArmourItemIds) {
        // A set lookup makes each slot test one contains call; duplicate ids in the list are
        // harmless.
        var worn = Set.copyOf(wornArmourItemIds);
        for (String slot : SLOTS) {
            boolean found = false;
            for (String metal : METALS) {
                // Builds ids like minecraft:diamond_leggings, so a mixed set such as iron helmet
                // with netherite boots still counts as full.
                found |= worn.contains("minecraft:" + metal + "_" + slot);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
