package no.garnera.ultimateskyblock.auto;

/**
 * What a copper hopper takes and what it will give, as pure decisions — the block entity only
 * supplies the counts:
 *
 * <ul>
 *   <li>A slot takes only the kind it already holds, and only up to its own stack size.</li>
 *   <li>It gives from any slot that is over-stocked: down to one left, never to zero. An emptied
 *       slot forgets its filter.</li>
 * </ul>
 */
public final class CopperHopperRules {

    private CopperHopperRules() {}

    /** Whether this stack may be put into a slot. Kind identity is already built by the caller; this arbitrates the counts. */
    public static boolean mayEnter(Object slotKind, int slotCount, int maxStack, Object incomingKind) {
        // Kinds are compared with equals, so the caller's kind type decides what counts as the
        // same.
        return slotKind != null && slotCount > 0 && slotKind.equals(incomingKind) && slotCount < maxStack;
    }

    /** Items above the one a slot keeps: the last is the filter's, not the hopper's. */
    public static boolean mayTake(int slotCount) {
        // At 1 the slot would empty and lose its filter, so at least 2 are needed to give.
        return slotCount >= 2;
    }

    /** The first slot that can give, or {@code -1}. */
    public static int pushSlot(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            if (mayTake(counts[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a hopper which could neither push nor pull may go to sleep. It must not while
     * something above could still feed it, or while a slot can still give.
     */
    public static boolean sleeps(boolean containerAbove, int[] counts) {
        // Both conditions must hold; a hopper that can still give never sleeps.
        return !containerAbove && pushSlot(counts) < 0;
    }
}
