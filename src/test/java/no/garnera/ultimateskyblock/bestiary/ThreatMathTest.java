/*
 * Checks ThreatMath's pure functions one value at a time. These are the factors and the product
 * that make up a night's budget, the danger level of a budget, how a night is pushed forward with
 * a limit on pushes, and a single hold that a caller takes and releases.
 */
package no.garnera.ultimateskyblock.bestiary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import no.garnera.ultimateskyblock.bestiary.ThreatMath.Hold;
import no.garnera.ultimateskyblock.bestiary.ThreatMath.Push;

import org.junit.jupiter.api.Test;

/** Guards the night threat budget: its factors and danger, the push past a peak, and the single hold. */
class ThreatMathTest {

    @Test
    void budgetScalesByClampedTierCalmAndStoryteller() {
        // With a second argument of 10, a tier of 6 gives 1.2, 1 gives 0.84 and 9 gives 1.32.
        assertEquals(1.2, ThreatMath.tierFactor(6, 10), 1e-9);
        assertEquals(0.84, ThreatMath.tierFactor(1, 10), 1e-9);
        assertEquals(1.32, ThreatMath.tierFactor(9, 10), 1e-9);
        // With a calm of 0 the factor is 1.0; with 1 and false it is 0.8, the fourth argument;
        // with 3 and true it is 0.3.
        assertEquals(0.8, ThreatMath.calmFactor(1, false, 0.8, 0.6, 0.5), 1e-9);
        assertEquals(0.3, ThreatMath.calmFactor(3, true, 0.8, 0.6, 0.5), 1e-9);
        assertEquals(1.0, ThreatMath.calmFactor(0, false, 0.8, 0.6, 0.5), 1e-9);
        // A count of 0 in the third position counts as one alive.
        assertEquals(4.2, ThreatMath.budget(2, 1.5, 0, 1.2, 1, 1), 1e-9);   // nobody alive counts as one
        assertEquals(6.25, ThreatMath.budget(2, 1.5, 2, 1, 1, ThreatMath.storyteller(2)), 1e-9);
        // The danger bands are 3.99 → 1 and 7.0 → 2, while 7.01 → 3, so 7.0 is still in band 2.
        assertEquals(1, ThreatMath.danger(3.99));
        assertEquals(2, ThreatMath.danger(7.0));
        assertEquals(3, ThreatMath.danger(7.01));
    }

    @Test
    void nightIsPushedPastTheValleyAtMostThreeTimes() {
        // The first value is the night and the second is the pushes used; here night 2 stays where
        // it is with no push.
        assertEquals(new Push(2, 0), ThreatMath.pushNight(2, 30_000, 6_000, 0));  // dusk 36500 is clear
        assertEquals(new Push(2, 1), ThreatMath.pushNight(1, 30_000, 6_000, 0));
        // A very large second argument stops at night 4 after three pushes.
        assertEquals(new Push(4, 3), ThreatMath.pushNight(1, 1_000_000, 6_000, 0));
        // With three pushes already used, night 1 is not moved again.
        assertEquals(new Push(1, 3), ThreatMath.pushNight(1, 1_000_000, 6_000, 3));
        // A second argument of 0 causes no push.
        assertEquals(new Push(1, 0), ThreatMath.pushNight(1, 0, 6_000, 0));
    }

    @Test
    void holdIsSharedOneAtATimeAndASilentHolderIsTakenOver() {
        // With no holder, "raid" takes the hold.
        assertEquals(new Hold.Result(true, "raid", false), Hold.take(null, 0, "raid", 10, 100));
        // The current holder takes the hold again however much time has passed.
        assertEquals(new Hold.Result(true, "raid", false), Hold.take("raid", 0, "raid", 500, 100));
        // "boss" holds it; at 100, which does not exceed the limit of 100, "raid" is refused.
        assertEquals(new Hold.Result(false, "boss", false), Hold.take("boss", 0, "raid", 100, 100));
        // At 101 the holder counts as silent, so "raid" takes over and the third field reports the
        // takeover.
        assertEquals(new Hold.Result(true, "raid", true), Hold.take("boss", 0, "raid", 101, 100));
        // A release by anyone other than the holder leaves "boss" holding; a release by the holder
        // empties the hold.
        assertEquals("boss", Hold.release("boss", "raid"));
        assertEquals(null, Hold.release("boss", "boss"));
    }
}
