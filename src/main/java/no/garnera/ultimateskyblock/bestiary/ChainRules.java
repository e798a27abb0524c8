package no.garnera.ultimateskyblock.bestiary;

import java.util.List;

public final class ChainRules {
    /** Creature kinds a gift can be. */
    public static final List<String> GIFT_KINDS = List.of("cat", "wolf_pup", "fox", "frog", "goat",
            "armadillo", "parrot", "rabbits");

    private ChainRules() {
    }

    /** How far done is past the counter, never negative. */
    public static int seedDelta(int done, long counter) {
        // The subtraction is done in long, so a counter above done gives 0, not a wrapped value.
        return (int) Math.max(0, done - counter);
    }

    /** The gift kind for a roll, wrapping around the list. */
    public static String giftKind(List<String> kinds, int roll) {
        // floorMod keeps negative rolls in range: with 8 kinds, roll -1 picks the last one. An
        // empty list throws.
        return kinds.get(Math.floorMod(roll, kinds.size()));
    }
}
