package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

/**
 * The charters page as pure rules: which rows it shows, in which order. Every charter the
 * crew may buy now gets a row of its own, BUY when the emeralds are there and SHORT when they
 * are not; the first charter that cannot be bought yet gets a NEXT row telling what it waits
 * for; the rest are folded into one LATER row, and the held ones into one HELD row at the end.
 */
public final class CharterPageRules {

    /** One charter as the page sees it. */
    public record Charter(String id, boolean held, boolean eligible) {}

    public enum Kind { BUY, SHORT, NEXT, LATER, HELD }

    /**
     * One row of the page.
     *
     * @param ids        the charters in it; one for BUY, SHORT and NEXT, the folded ones for LATER
     *                   and HELD
     * @param amount     SHORT: the emeralds still missing; otherwise 0
     * @param threshold  NEXT: the reputation that opens the next right, -1 when none is left or
     *                   the charter is not eligible yet; otherwise -1
     * @param reputation the crew's reputation
     */
    public record Row(Kind kind, List<String> ids, int amount, int threshold, int reputation) {
        public Row {
            // Immutable copy, so a row never changes with the list it was built from.
            ids = List.copyOf(ids);
        }
    }

    private CharterPageRules() {}

    /**
     * The rows for the charters, in the order given.
     *
     * @param own       how many more charters may be bought
     * @param price     the next charter's price
     * @param emeralds  the emeralds the player carries
     * @param threshold the next reputation threshold, -1 when none is left
     */
    public static List<Row> rows(List<Charter> charters, int own, int price, int emeralds,
            int threshold, int reputation) {
        List<Row> out = new ArrayList<>();
        List<String> later = new ArrayList<>();
        List<String> held = new ArrayList<>();
        boolean next = false;
        for (Charter charter : charters) {
            // Held comes first, so a held charter never gets a row of its own, eligible or not.
            if (charter.held()) {
                held.add(charter.id());
            } else if (charter.eligible() && own > 0) {
                // Each buyable charter gets its own row; the missing emeralds are never negative.
                out.add(emeralds >= price
                        ? new Row(Kind.BUY, List.of(charter.id()), 0, -1, reputation)
                        : new Row(Kind.SHORT, List.of(charter.id()), price - emeralds, -1, reputation));
            } else if (!next) {
                // Only the first one that waits is told apart. An eligible charter waits for a
                // right, so it carries the next threshold; one not yet eligible waits for its own
                // condition.
                next = true;
                out.add(new Row(Kind.NEXT, List.of(charter.id()), 0,
                        charter.eligible() ? threshold : -1, reputation));
            } else {
                later.add(charter.id());
            }
        }
        // LATER and HELD always come after the single rows, whatever their place in the input. For
        // example, held A, buyable B, and waiting C and D with own 1 give BUY B, NEXT C, LATER
        // [D], HELD [A].
        if (!later.isEmpty()) out.add(new Row(Kind.LATER, later, 0, -1, reputation));
        if (!held.isEmpty()) out.add(new Row(Kind.HELD, held, 0, -1, reputation));
        // Empty when no charters are given.
        return out;
    }
}
