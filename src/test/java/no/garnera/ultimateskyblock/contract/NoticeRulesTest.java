/*
 * Unit checks for the rule classes behind notices. NoticeRules decides whether the board posts,
 * which notice comes next and the compass bearing. EvidenceRules picks spread-out clue spots and
 * tracks examined clues. Verdicts sets payouts and when the culprit may rise, and HuntRefillRules
 * keeps the refill counter. All inputs are literal values.
 */
package no.garnera.ultimateskyblock.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Guards the notice board (when it posts, which notice comes next, the bearing), the evidence clues and the hunt refill. */
class NoticeRulesTest {

    @Test
    void boardPostsOnlyWhenEveryFactAllowsIt() {
        NoticeRules.Facts ok = new NoticeRules.Facts(true, true, 2, 3, true, false, true, true, true);
        // With the same facts, the arguments 2 and 3 pass, but 3 and 3 do not.
        assertTrue(NoticeRules.eligible(ok, 2, 3));
        assertFalse(NoticeRules.eligible(ok, 3, 3));
        // Only the sixth flag differs from ok, and on its own it blocks posting.
        assertFalse(NoticeRules.eligible(new NoticeRules.Facts(true, true, 2, 3, true, true, true, true, true), 2, 3));
    }

    @Test
    void nextWalksUnseenBeforePassedAndTheOrderIsSeeded() {
        List<String> order = List.of("a", "b", "c", "d");
        // a is seen and b has been passed; c is filtered out, so the unseen d comes before the
        // passed b.
        assertEquals("d", NoticeRules.next(order, Set.of("a"), Set.of("b"), id -> !id.equals("c")));
        // When only the passed b is allowed, it is returned once no unseen id qualifies.
        assertEquals("b", NoticeRules.next(order, Set.of("a"), Set.of("b"), id -> id.equals("b")));
        assertNull(NoticeRules.next(order, Set.of("a", "b", "c", "d"), Set.of(), id -> true));
        // The seeded order depends on the seed and the set of ids, not on the order in which the
        // ids are given.
        assertEquals(NoticeRules.order(7, List.of("x", "y", "z", "w")), NoticeRules.order(7, List.of("w", "z", "y", "x")));
    }

    @Test
    void bearingIsNorthAtMinusZ() {
        assertEquals("N", NoticeRules.bearing(0, -5));
        assertEquals("E", NoticeRules.bearing(1, 0));
        assertEquals("S", NoticeRules.bearing(0, 1));
        assertEquals("W", NoticeRules.bearing(-1, 0));
        assertEquals("NE", NoticeRules.bearing(1, -1));
    }

    @Test
    void cluesSpreadApartAndAllThreeMustBeRead() {
        List<int[]> line = List.of(new int[] {0, 0}, new int[] {1, 0}, new int[] {2, 0}, new int[] {3, 0},
                new int[] {4, 0}, new int[] {5, 0}, new int[] {6, 0}, new int[] {7, 0}, new int[] {8, 0});
        // In nine points, three picks at least 4 apart can only be 0, 4 and 8, and the same seed
        // must give the same picks.
        List<Integer> picked = EvidenceRules.pick(5L, line, 3, 4);
        assertEquals(picked, EvidenceRules.pick(5L, line, 3, 4));
        for (int i : picked) for (int j : picked) assertTrue(i == j || Math.abs(i - j) >= 4);
        assertEquals(1, EvidenceRules.pick(5L, line.subList(0, 4), 3, 4).size());   // too small to spread
        // Marks clues 0 and 2 as examined; known stays false until clue 1 is marked as well.
        int bits = EvidenceRules.with(EvidenceRules.with(0, 0), 2);
        assertTrue(EvidenceRules.examined(bits, 2));
        assertFalse(EvidenceRules.known(bits));
        assertTrue(EvidenceRules.known(EvidenceRules.with(bits, 1)));
        // A gap of 80 between the two arguments is due; a gap of 79 is not.
        assertTrue(EvidenceRules.trailDue(180, 100));
        assertFalse(EvidenceRules.trailDue(179, 100));
    }

    @Test
    void verdictsPayByOutcomeAndTheCulpritRisesOnlyAtNightBesideTheCrew() {
        int[] marks = {1, 4, 2, 3};                                 // lie, truth, killed, spared
        // Each outcome pays its own entry from marks: truth 4, lie 1, spared 3. Truth also passes
        // through 10 and 2, spared passes through 5 and 1, and a lie passes through nothing.
        assertEquals(new Verdicts.Payout(4, 10, 2, "truth"), Verdicts.payout(Verdicts.Outcome.TRUTH, marks, 10, 5, 2, 1));
        assertEquals(new Verdicts.Payout(1, 0, 0, "lie"), Verdicts.payout(Verdicts.Outcome.LIE, marks, 10, 5, 2, 1));
        assertEquals(new Verdicts.Payout(3, 5, 1, "spared"), Verdicts.payout(Verdicts.Outcome.SPARED, marks, 10, 5, 2, 1));
        assertTrue(Verdicts.culpritMayRise(-1_000, true, false, false, false));       // wraps to 23000
        assertFalse(Verdicts.culpritMayRise(12_999, true, false, false, false));
        assertFalse(Verdicts.culpritMayRise(13_000, true, true, false, false));       // festival
        assertFalse(Verdicts.culpritMayRise(13_000, true, false, false, true));       // already up
    }

    @Test
    void huntRefillsAfterEveryEmptyStepsAndAFullHandResets() {
        // The count steps up while the second argument is true. Reaching the limit of 3 refills
        // and resets the count to 0, and a false second argument resets it without a refill.
        assertEquals(new HuntRefillRules.Step(2, false), HuntRefillRules.next(1, true, 3));
        assertEquals(new HuntRefillRules.Step(0, true), HuntRefillRules.next(2, true, 3));
        assertEquals(new HuntRefillRules.Step(0, false), HuntRefillRules.next(2, false, 3));
        assertEquals(new HuntRefillRules.Step(4, false), HuntRefillRules.next(4, true, 0));   // disabled holds
    }
}
