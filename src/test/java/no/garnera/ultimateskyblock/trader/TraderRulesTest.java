/*
 * Calls static rule methods with literal inputs and compares exact results, with no server.
 * Charter rows come from CharterPageRules.rows, the ladder and the solo bar from ReputationRules,
 * and the early end of a village gap from GapRules.
 */
package no.garnera.ultimateskyblock.trader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import no.garnera.ultimateskyblock.trader.CharterPageRules.Charter;
import no.garnera.ultimateskyblock.trader.CharterPageRules.Kind;
import no.garnera.ultimateskyblock.trader.CharterPageRules.Row;

import org.junit.jupiter.api.Test;

/** Guards the trader's arithmetic: the charters page, the reputation ladder with solo banking, the village gap. */
class TraderRulesTest {

    /**
     * Six charters: a and f carry true in the first flag and end up in the HELD row, and d, the
     * only one with false in the last flag, shows as NEXT.
     */
    private static final List<Charter> CHARTERS = List.of(
            new Charter("a", true, true), new Charter("b", false, true), new Charter("c", false, true),
            new Charter("d", false, false), new Charter("e", false, true), new Charter("f", true, false));

    @Test
    void chartersPageGivesBuyableRowsThenFoldsTheRest() {
        // With 2 in the second argument, each eligible charter gets its own row; the 12 in each
        // SHORT row is 32 - 20, the gap between the third and fourth arguments, and the 30 passed
        // last appears in every row.
        assertEquals(List.of(
                        new Row(Kind.SHORT, List.of("b"), 12, -1, 30),
                        new Row(Kind.SHORT, List.of("c"), 12, -1, 30),
                        new Row(Kind.NEXT, List.of("d"), 0, -1, 30),   // not eligible: no threshold
                        new Row(Kind.SHORT, List.of("e"), 12, -1, 30),
                        new Row(Kind.HELD, List.of("a", "f"), 0, -1, 30)),
                CharterPageRules.rows(CHARTERS, 2, 32, 20, 60, 30));
        // With the fourth argument raised to 32, equal to the third, the first row becomes BUY
        // with nothing short.
        assertEquals(new Row(Kind.BUY, List.of("b"), 0, -1, 30),
                CharterPageRules.rows(CHARTERS, 1, 32, 32, 60, 30).getFirst());
        // No right left to buy: the first eligible waits for the next threshold, the rest fold.
        assertEquals(List.of(
                        new Row(Kind.NEXT, List.of("b"), 0, 60, 30),
                        new Row(Kind.LATER, List.of("c", "d", "e"), 0, -1, 30),
                        new Row(Kind.HELD, List.of("a", "f"), 0, -1, 30)),
                CharterPageRules.rows(CHARTERS, 0, 32, 99, 60, 30));
    }

    @Test
    void reputationLadderTierFloorSpareNext() {
        int[] t = {10, 25, 50};
        // The tier counts the thresholds reached: 25 meets 10 and 25, so 2.
        assertEquals(2, ReputationRules.tier(25, t));
        // floor gives the threshold a tier starts at: tier 2 gives 25, a tier past the end clamps
        // to 50, and tier 0 gives 0.
        assertEquals(25, ReputationRules.floor(2, t));
        assertEquals(50, ReputationRules.floor(5, t));
        assertEquals(0, ReputationRules.floor(0, t));
        // spare is the points above the tier's floor: 30 - 25 = 5; below the floor it is 0, not
        // negative.
        assertEquals(5, ReputationRules.spare(30, 2, t));
        assertEquals(0, ReputationRules.spare(20, 2, t));
        // next gives the threshold of the following tier: tier 1 gives 25, the top tier gives -1,
        // and -1 gives the first, 10.
        assertEquals(25, ReputationRules.next(1, t));
        assertEquals(-1, ReputationRules.next(3, t));
        assertEquals(10, ReputationRules.next(-1, t));
    }

    @Test
    void soloPlayerSeesALowerFirstBarAndBanksItOnceReached() {
        // 10 × 0.3 in double comes out a hair above 3, so a plain ceiling would give 4; the result
        // must be 3.
        assertEquals(3, ReputationRules.soloBar(10, 0.3));          // not 4 from rounding error
        // A factor of 0 still gives a bar of 1, and a factor of 2.0 does not raise it above the
        // base 10.
        assertEquals(1, ReputationRules.soloBar(10, 0.0));
        assertEquals(10, ReputationRules.soloBar(10, 2.0));
        int[] base = {20, 60};
        // Solo with nothing banked, the first threshold is halved to 10 and the second stays 60.
        assertArrayEquals(new int[] {10, 60}, ReputationRules.thresholds(base, true, 0.5, 0));
        // Not solo but with 15 banked, the first bar reads as the banked 15.
        assertArrayEquals(new int[] {15, 60}, ReputationRules.thresholds(base, false, 0.5, 15));
        // With 30 banked, above the base 20, the base stands.
        assertArrayEquals(new int[] {20, 60}, ReputationRules.thresholds(base, true, 0.5, 30));
        // The base array is checked after the calls, so none of them may write into it.
        assertArrayEquals(new int[] {20, 60}, base);
        // toBank gives 10 once the points reach the lowered bar of 10; below it, with a factor of
        // 1.0, with 10 already banked, or for a player who is not solo it gives 0.
        assertEquals(10, ReputationRules.toBank(10, base, true, 0.5, 0));
        assertEquals(0, ReputationRules.toBank(9, base, true, 0.5, 0));
        assertEquals(0, ReputationRules.toBank(20, base, true, 1.0, 0)); // the factor lowers nothing
        assertEquals(0, ReputationRules.toBank(10, base, true, 0.5, 10));
        assertEquals(0, ReputationRules.toBank(10, base, false, 0.5, 0));
        assertFalse(ReputationRules.alone(2, true));
    }

    @Test
    void villageGapEndsAtTheLastEligibleTurnInWithinBreatherAndGap() {
        long[] times = {50, 10, 30};
        // Sorted, the times are 10, 30, 50; the second is 30, above the breather 20 × 1.0 and
        // under the gap 1000, so 30.
        assertEquals(30, GapRules.early(1000, 2, times, 20, 1.0));
        assertArrayEquals(new long[] {50, 10, 30}, times);           // caller's array untouched
        // The breather 40 × 1.5 = 60 is above 30 and wins.
        assertEquals(60, GapRules.early(1000, 2, times, 40, 1.5));    // the breather floor wins
        assertEquals(25, GapRules.early(25, 2, times, 20, 1.0));      // capped at the full gap
        // Four turn-ins are needed but only three are given, so the full gap of 1000 stands; zero
        // behaves the same.
        assertEquals(1000, GapRules.early(1000, 4, times, 20, 1.0));  // too few turn-ins
        assertEquals(1000, GapRules.early(1000, 0, times, 20, 1.0));
        // 130 is 100 + 20 × 1.5; with 500 as the second argument the larger 500 comes back.
        assertEquals(130, GapRules.target(100, 50, 20, 1.5));
        assertEquals(500, GapRules.target(100, 500, 20, 1.5));
    }
}
