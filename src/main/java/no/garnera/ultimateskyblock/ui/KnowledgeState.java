package no.garnera.ultimateskyblock.ui;

/** How much the player knows about an entry. */
public enum KnowledgeState {
    /** Never seen. */
    UNSEEN,
    /** Seen but not known. */
    SEEN,
    /** Known. */
    KNOWN;

    /** Known wins over seen. */
    public static KnowledgeState of(boolean sawCapability, boolean isKnown) {
        // Known wins even when the capability was never seen.
        return isKnown ? KNOWN : sawCapability ? SEEN : UNSEEN;
    }
}
