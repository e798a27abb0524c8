package no.garnera.ultimateskyblock.skill.perks;

/**
 * Comparator signal curves, kept pure so what a redstone reader sees can be
 * tested without the blocks.
 */
public final class MachineSignals {
    // The strongest comparator signal.
    private static final int TOP = 15;

    private MachineSignals() {
    }

    /**
     * A pick's remaining uses as a signal, spread from 1 to 15 across the
     * tool's own maximum.
     */
    public static int pickaxe(int usesLeft, int maxUses) {
        // Both checks also keep the division below from dividing by zero.
        if (usesLeft <= 1 || maxUses <= 1) {
            // One use left, or nothing to measure against, reads as empty.
            return 0;
        }
        // Spread across 1..15: with a maximum of 250 uses and 125 left, the signal is 1 + 124 * 14
        // / 249 = 7. A full tool reads 15.
        return Math.max(1, Math.min(TOP, 1 + (int) ((usesLeft - 1) * 14L / (maxUses - 1))));
    }

    /** Sap level out of 8, scaled onto the signal. */
    public static int sap(int sap) {
        // Integer division, so sap 4 gives 60 / 8 = 7. Out-of-range sap is clamped to 0..15.
        return Math.max(0, Math.min(TOP, sap * TOP / 8));
    }

    /** Scarecrow: zero unless at rest NONE; then full once harvested, otherwise 8. */
    public static int scarecrow(ScarecrowRest rest, boolean harvested) {
        if (rest != ScarecrowRest.NONE) {
            return 0;
        }
        return harvested ? TOP : 8;
    }
}
