package no.garnera.ultimateskyblock.fishing;

/// Holds a bite back until a quiet period ends.
public final class BiteHold {
    private BiteHold() {}

    /// The tick a line may bite at: the later of the wait's end and the hold's end.
    public static long start(long waitEnds, long quietUntil) {
        // On a tie, waitEnds is returned, which is the same value.
        return quietUntil > waitEnds ? quietUntil : waitEnds;
    }
}
