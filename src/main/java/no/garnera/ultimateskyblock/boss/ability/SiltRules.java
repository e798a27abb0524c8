package no.garnera.ultimateskyblock.boss.ability;

/**
 * What falls out of a Silt Barrel: sand and gravel with occasional clay.
 */
public final class SiltRules {
    /** How far down a barrel looks for solid blocks. */
    public static final int DEPTH = 64;

    private static final double SAND = 0.40D;
    private static final double GRAVEL = 0.80D;

    private SiltRules() {}

    /** The barrel only fills where nothing solid lies within the column below it. */
    public static boolean overVoid(int solidBelowWithin64) {
        // Any non-air block in the column counts, including water or a single torch.
        return solidBelowWithin64 <= 0;
    }

    /** A roll in [0, 1) to sand (40%), gravel (40%) or clay (20%). */
    public static String pick(double roll) {
        if (roll < SAND) return "minecraft:sand";
        if (roll < GRAVEL) return "minecraft:gravel";
        return "minecraft:clay_ball";
    }
}
