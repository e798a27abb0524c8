package no.garnera.ultimateskyblock.credit;

import java.util.List;
import java.util.function.Predicate;

/** The ledger's capacity policy, free of the game that surrounds it. */
public final class LedgerRules {

    private LedgerRules() {}

    /**
     * Records the entry, then trims down to the cap. Worthless entries are released before
     * anything valuable.
     */
    public static <T> void push(final List<T> entries, final T entry, final int size,
                                final Predicate<T> valuable) {
        entries.add(entry);
        // A negative cap is treated as zero, which drops every entry, including the new one.
        while (entries.size() > Math.max(0, size)) {
            // Removes by index; with a generic T the int overload of List.remove is chosen because
            // outgoing returns int.
            entries.remove(outgoing(entries, valuable));
        }
    }

    /** Who first out: the oldest entry worth nothing, or the oldest outright when all are valuable. */
    static <T> int outgoing(final List<T> entries, final Predicate<T> valuable) {
        for (int i = 0; i < entries.size(); i++) {
            if (!valuable.test(entries.get(i))) return i;
        }
        // When every entry is valuable, the oldest goes, which assumes the list is kept
        // oldest-first.
        return 0;
    }
}
