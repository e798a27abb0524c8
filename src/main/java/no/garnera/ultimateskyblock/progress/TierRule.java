package no.garnera.ultimateskyblock.progress;

import java.util.function.IntPredicate;

/** A tier opens once all its gates and all but two of its tasks are done. */
public final class TierRule {
    /**
     * Holds the rules for when a tier opens and how far a player can advance through tiers.
     */
    private TierRule() {
    }

    public static boolean opens(int done, int size, int gatesDone, int gates) {
        // An empty tier never opens. With size 10, 8 tasks done is enough, provided every gate is
        // done as well.
        return size > 0 && done >= size - 2 && gatesDone >= gates;
    }

    /**
     * Starting from tier open, keeps advancing while the next tier opens and stops at tiers. The
     * result is always in the range open to tiers when open is at most tiers.
     */
    public static int reach(int open, int tiers, IntPredicate opensNext) {
        int tier = open;
        while (tier < tiers && opensNext.test(tier)) {
            tier++;
        }
        return tier;
    }
}
