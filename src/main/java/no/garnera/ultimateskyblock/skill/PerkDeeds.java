/*
 * Keeps a fixed table of deed targets per perk. The static initializer fills it once, and
 * afterwards it is only read. Each perk maps to an int array: its length is the number of deeds
 * and its entries are the targets, which count and target expose. Named perks get their own arrays
 * first, then every Oath-tier perk gets an array chosen by its skill.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.EnumMap;
import java.util.Map;

// Deed targets per perk, read by index through count and target.
public final class PerkDeeds {
    /**
     * Perks with no entry behave as having zero deeds, and target returns 0 for them.
     */
    private static final Map<Perk, int[]> TARGETS = new EnumMap<>(Perk.class);

    static {
        // HOT_STREAK gets two deeds, with targets 64 and 3.
        deeds(Perk.HOT_STREAK, 64, 3);
        deeds(Perk.SKYWARD_HAND, 150, 100);
        deeds(Perk.STONE_CACHE, 500, 256);
        deeds(Perk.HAMMER, 1200, 3);
        deeds(Perk.BRIDGEWRIGHT, 300, 1);
        deeds(Perk.SMELTING_TOUCH, 600, 4);
        deeds(Perk.ROCKFALL, 4, 2);
        deeds(Perk.MASONS_REACH, 1500, 4);
        deeds(Perk.LONG_ARM, 300, 300);
        deeds(Perk.STONE_FAMILIAR, 2000, 1);
        deeds(Perk.FELLER, 3, 1);
        deeds(Perk.CROOK, 5, 3);
        deeds(Perk.GROVE_TENDER, 10, 4);
        deeds(Perk.GROVE_FELL, 5, 3);
        deeds(Perk.LINE_RIDER, 500, 3);
        deeds(Perk.COPPICE, 200, 3);
        deeds(Perk.TIMBERJACK, 3, 2);
        deeds(Perk.ROOTBRIDGE, 5, 1);
        deeds(Perk.SAP_TAP, 64, 3);
        deeds(Perk.REAP, 200, 4);
        deeds(Perk.RANCHER, 2, 1);
        deeds(Perk.HEARTH_COOK, 128, 8);
        deeds(Perk.BROAD_HAND, 100, 3);
        deeds(Perk.DRY_FARMING, 1, 128);
        deeds(Perk.BLESSED_HOE, 200, 3);
        deeds(Perk.HERDSMAN, 24, 5);
        deeds(Perk.DROVER, 1, 2);
        deeds(Perk.SCARECROW, 400, 1);
        deeds(Perk.TWIN_HOOK, 10, 4);
        deeds(Perk.BUOY, 50, 1);
        deeds(Perk.CHUM, 25, 5);
        deeds(Perk.LET_IT_RUN, 5, 1);
        deeds(Perk.NIGHT_LINE, 12, 2);
        deeds(Perk.EARTHCALLER, 32, 3);
        deeds(Perk.TACKLE_BOX, 50, 3);
        deeds(Perk.SQUALL_LINE, 1, 1);
        deeds(Perk.VOID_POND, 64, 3);
        deeds(Perk.CLEAVE, 6, 5);
        deeds(Perk.GATHER, 120, 5);
        deeds(Perk.BOSSBREAKER, 60, 1);
        deeds(Perk.WARCRY, 80, 5);
        deeds(Perk.TRAPPER, 60, 4);
        deeds(Perk.LURE, 25, 4);
        deeds(Perk.TELLBREAKER, 35, 3);
        deeds(Perk.RALLY, 300, 1);
        deeds(Perk.SOUL_JAR, 30, 2);
        // Every oath perk takes its skill's targets.
        for (Perk perk : Perk.values()) {
            if (perk.tier() != Perk.Tier.OATH) {
                continue;
            }
            switch (perk.skill()) {
                case MINING -> deeds(perk, 4);
                case WOODCUTTING -> deeds(perk, 100);
                case FARMING -> deeds(perk, 64, 4);
                case ANGLING -> deeds(perk, 25);
                case SLAYING -> deeds(perk, 2, 10);
                // Oath perks of any other skill get no entry and so have no deeds.
                default -> { }
            }
        }
    }

    private PerkDeeds() {}

    private static void deeds(Perk perk, int... targets) {
        // Stores the varargs array as given, and a second call for the same perk replaces the
        // first. This is private and called only from the static block, so the map is written only
        // during class initialisation.
        TARGETS.put(perk, targets);
    }

    public static int count(Perk perk) {
        // Unknown perks give a fresh empty array, so the count is 0.
        return TARGETS.getOrDefault(perk, new int[0]).length;
    }

    public static int target(Perk perk, int index) {
        int[] targets = TARGETS.get(perk);
        // A missing perk or an index outside the array gives 0. For example, target(HOT_STREAK, 1)
        // is 3 and target(HOT_STREAK, 2) is 0.
        return targets != null && index >= 0 && index < targets.length ? targets[index] : 0;
    }
}
