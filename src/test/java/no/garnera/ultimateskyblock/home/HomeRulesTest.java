/*
 * Checks HomeRules as plain functions: the claim decision, the discount and price, and when a
 * visitor may ask for a home.
 */
package no.garnera.ultimateskyblock.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import no.garnera.ultimateskyblock.home.HomeRules.Decision;

import org.junit.jupiter.api.Test;

/** Guards claiming a home for a visitor: the claim checks, the discount and price, and when a visitor asks. */
class HomeRulesTest {

    @Test
    void claimChecksRunInOrder() {
        // Each row lets the earlier checks pass and only the next one fail, so the rows show the
        // order: UNCHECKED, NOT_VALID, TAKEN, then the balance.
        assertEquals(Decision.UNCHECKED, HomeRules.decide(false, false, true, 99, 0));
        assertEquals(Decision.NOT_VALID, HomeRules.decide(false, true, true, 99, 0));
        assertEquals(Decision.TAKEN, HomeRules.decide(true, true, true, 99, 0));
        // A cost of 9 against 8 on hand is SHORT, while 8 against 8 is OK, so an exact match is
        // enough.
        assertEquals(Decision.SHORT, HomeRules.decide(true, true, false, 9, 8));
        assertEquals(Decision.OK, HomeRules.decide(true, true, false, 8, 8));
    }

    @Test
    void discountIsClampedAndThePriceRoundsTheSavingUpButCostsAtLeastOne() {
        assertEquals(0, HomeRules.discountPercent(10, 5, -20, 0, 50));
        assertEquals(50, HomeRules.discountPercent(40, 20, 10, 5, 50));
        // 10 percent of 7 is 0.7, rounded up to a saving of 1, giving 6. 100 percent of 5 would
        // leave 0, but the price floors at 1.
        assertEquals(6, HomeRules.price(7, 10));
        assertEquals(1, HomeRules.price(5, 100));
    }

    @Test
    void aVisitorAsksOnceTierAndVisitsOrTradesAllow() {
        assertTrue(HomeRules.mayAsk(2, 3, 0, 2, 3, 5, true, false, false));
        assertTrue(HomeRules.mayAsk(2, 1, 5, 2, 3, 5, true, false, false));   // trades after a visit
        assertFalse(HomeRules.mayAsk(2, 0, 5, 2, 3, 5, true, false, false));  // trades need a visit
        assertFalse(HomeRules.mayAsk(2, 1, 0, 2, 3, 0, true, false, false));  // a zero trade bar never counts
        assertFalse(HomeRules.mayAsk(1, 3, 0, 2, 3, 5, true, false, false));
        assertFalse(HomeRules.mayAsk(2, 3, 0, 2, 3, 5, true, true, false));
        assertFalse(HomeRules.mayAsk(2, 3, 0, 2, 3, 5, true, false, true));
        assertFalse(HomeRules.mayAsk(2, 3, 0, 2, 3, 5, false, false, false));
    }
}
