package no.garnera.ultimateskyblock.callback;

/** Pure crate odds: a chance per cast, with a pity counter guaranteeing one. */
public final class CrateRules {

    private CrateRules() {
    }

    /** A crate falls when the dice come up, or the caster is due on pity. */
    public static boolean isCrate(double roll, double chance, int sinceLast, int pity) {
        // Pity wins regardless of the roll: with pity 10, the eleventh cast after a crate is a
        // crate even on a roll of 0.99. A pity of 0 makes every cast a crate.
        return sinceLast >= pity || roll < chance;
    }

    /** The next pity counter: a crate resets it, anything else counts the cast. */
    public static int next(int sinceLast, boolean crate) {
        return crate ? 0 : sinceLast + 1;
    }
}
