package no.garnera.ultimateskyblock.lore;

import java.util.Random;
import java.util.function.IntPredicate;

/** Pure deck logic for the dig draw: the seeded card order of a deck, and which card or common the
 * next draw gives. No Minecraft types. */
public final class CrewDeck {
    /** One draw: a deck card or common index (common tells which list), or index -1 for nothing. */
    public record Draw(int index, boolean common) {}

    /** A deal from a deck: the draw, and the deck's drawn count after it. */
    public record Dealt(Draw draw, int drawn) {}

    /** The draw that gives nothing. */
    public static final Draw NONE = new Draw(-1, false);

    private CrewDeck() {
    }

    /** Deck indices 0..size-1, shuffled by the world seed and band: the same world and deck always give
     * the same order. */
    public static int[] order(final long worldSeed, final String band, final int size) {
        return shuffle(inOrder(size), worldSeed, band);
    }

    /** The seeded order of every card but {@code heard}, with {@code heard} put at draw position
     * {@code heardAt} (clamped into the deck). The others keep their order whatever heardAt is. */
    public static int[] orderWithInsert(final long worldSeed, final String band, final int size, final int heard,
                                        final int heardAt) {
        // With heard in 0 to size-1, exactly size-1 other cards fill this array.
        final int[] others = new int[Math.max(0, size - 1)];
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (i != heard) {
                others[n++] = i;
            }
        }
        // The others are shuffled with the same seed whatever heardAt is, so only heard's position
        // changes.
        shuffle(others, worldSeed, band);
        // heardAt 10 in a five-card deck gives 4, the last place. A negative heardAt gives 0.
        final int at = Math.max(0, Math.min(heardAt, others.length));
        final int[] out = new int[others.length + 1];
        // With others [3,0,2] and at 1, this gives [3,heard,0,2].
        System.arraycopy(others, 0, out, 0, at);
        out[at] = heard;
        System.arraycopy(others, at, out, at + 1, others.length - at);
        return out;
    }

    /** Deck indices 0..size-1 in deck order, unshuffled. */
    public static int[] inOrder(final int size) {
        // A negative size gives an empty deck.
        final int[] out = new int[Math.max(0, size)];
        for (int i = 0; i < out.length; i++) {
            out[i] = i;
        }
        return out;
    }

    /** The next card of the order while the deck lasts; once it is spent, a common picked by
     * {@code roll}, or nothing when there are no commons. */
    public static Draw draw(final int[] order, final int drawn, final int commons, final long roll) {
        // A negative drawn count skips the deck and goes to the commons.
        if (drawn >= 0 && drawn < order.length) {
            return new Draw(order[drawn], false);
        }
        // floorMod keeps a negative roll inside 0..commons-1.
        return commons > 0 ? new Draw((int) Math.floorMod(roll, (long) commons), true) : NONE;
    }

    /** The next card of the order from {@code drawn} on that {@code skipped} does not pass over, with
     * the drawn count just past it; a spent deck gives NONE and a count at the deck's end. */
    public static Dealt deal(final int[] order, final int drawn, final IntPredicate skipped) {
        // A negative drawn count starts the scan at the first card.
        for (int at = Math.max(0, drawn); at < order.length; at++) {
            if (!skipped.test(order[at])) {
                return new Dealt(new Draw(order[at], false), at + 1);
            }
        }
        // Skipped cards still count as drawn, so they are not scanned again.
        return new Dealt(NONE, Math.max(drawn, order.length));
    }

    /** Fisher-Yates in place, seeded by the world seed and the band's name. */
    private static int[] shuffle(final int[] cards, final long worldSeed, final String band) {
        // String.hashCode and java.util.Random are fixed by the platform, so the same seed and
        // band give the same order on every run. The multiply may wrap, which still gives the same
        // seed.
        final Random random = new Random(worldSeed * 31L + band.hashCode());
        for (int i = cards.length - 1; i > 0; i--) {
            // j ranges over 0 to i inclusive, which keeps every order equally likely.
            final int j = random.nextInt(i + 1);
            final int swap = cards[i];
            cards[i] = cards[j];
            cards[j] = swap;
        }
        return cards;
    }
}
