package no.garnera.ultimateskyblock.pact;

import java.util.List;

import no.garnera.ultimateskyblock.run.Glory;

/**
 * Which pact circles are open, based on the heat of earlier cleared Glories.
 */
public final class PactUnlocks {

    private PactUnlocks() {
    }

    /**
     * The lowest cleared-Glory heat that opens each circle: Circle II opens once any earlier Glory was cleared, Circle III once
     * one was cleared at heat 7 or more.
     */
    public static final int CIRCLE_II_HEAT = 0;
    public static final int CIRCLE_III_HEAT = 7;

    /**
     * The highest circle the {@code earlier} Glories open, judged by the highest heat among the cleared ones; 1 when none
     * was cleared.
     */
    public static int openCircle(List<Glory> earlier) {
        // -1 stays below CIRCLE_II_HEAT, so with no cleared Glory the result is circle 1.
        int best = -1;
        for (Glory glory : earlier) {
            if (glory.cleared()) {
                best = Math.max(best, glory.heat());
            }
        }
        // E.g. best cleared heat 0 gives 2, heat 7 gives 3, no cleared Glory gives 1.
        return best >= CIRCLE_III_HEAT ? 3 : best >= CIRCLE_II_HEAT ? 2 : 1;
    }

    /** Whether a pact is available when circles up to {@code openCircle} are open. */
    public static boolean open(Pact pact, int openCircle) {
        return pact.circle() <= openCircle;
    }
}
