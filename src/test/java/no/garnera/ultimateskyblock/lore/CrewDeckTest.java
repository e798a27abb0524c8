/*
 * Tests CrewDeck's static helpers with fixed seeds and hand-made orders, with no server. order and
 * orderWithInsert build deck orders from a seed, a name and a size. draw and deal then read cards
 * from such an order at a position, falling back to commons past the end.
 */
package no.garnera.ultimateskyblock.lore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Guards the dig draw: a seeded deck order, then commons, with skipped cards passed over. */
class CrewDeckTest {

    @Test
    void orderIsASeededPermutationThatReplays() {
        // Sorting the order must give inOrder(8), so each of the eight cards appears exactly once;
        // the same seed and name then give the same array.
        int[] order = CrewDeck.order(42L, "shallow", 8);
        assertArrayEquals(CrewDeck.inOrder(8), Arrays.stream(order).sorted().toArray());
        assertArrayEquals(order, CrewDeck.order(42L, "shallow", 8));
    }

    @Test
    void insertedCardLandsAtItsClampedPlaceAndTheOthersKeepTheirOrder() {
        // Insert positions -3 and 99 clamp to the first and last of six slots, so card 2 lands at
        // index 0 and at index 5.
        int[] front = CrewDeck.orderWithInsert(7L, "deep", 6, 2, -3);
        int[] back = CrewDeck.orderWithInsert(7L, "deep", 6, 2, 99);
        assertEquals(2, front[0]);
        assertEquals(2, back[5]);
        // With card 2 taken out, both orders hold the same five cards in the same sequence.
        assertArrayEquals(Arrays.copyOfRange(front, 1, 6), Arrays.copyOfRange(back, 0, 5));
    }

    @Test
    void drawGivesTheDeckThenCommonsThenNothing() {
        int[] order = {3, 1, 4, 0, 2};
        // Position 2 is inside the five-card order, so order[2] = 4 is dealt as a deck card, not a
        // common.
        assertEquals(new CrewDeck.Draw(4, false), CrewDeck.draw(order, 2, 3, 0));
        // Position 5 is past the deck, so a common is drawn; the result, 2, selects common 2 and
        // sets the flag.
        assertEquals(new CrewDeck.Draw(2, true), CrewDeck.draw(order, 5, 3, -1)); // floorMod(-1, 3)
        // No commons and the deck exhausted: nothing is drawn, whatever the last argument.
        assertEquals(CrewDeck.NONE, CrewDeck.draw(order, 5, 0, 7));
    }

    @Test
    void dealPassesOverSkippedCardsAndCountsThemDrawn() {
        int[] order = {3, 1, 4, 0, 2};
        // From position 1, card 1 and card 4 are skipped, card 0 at index 3 is dealt, and the next
        // position is 4.
        assertEquals(new CrewDeck.Dealt(new CrewDeck.Draw(0, false), 4),
                CrewDeck.deal(order, 1, card -> card == 1 || card == 4));
        // With every card skipped, the count runs to the deck length 5 and nothing is dealt.
        assertEquals(new CrewDeck.Dealt(CrewDeck.NONE, 5), CrewDeck.deal(order, 2, card -> true));
    }
}
