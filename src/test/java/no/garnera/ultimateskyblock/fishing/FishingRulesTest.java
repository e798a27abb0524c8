/*
 * Checks void fishing's arithmetic as pure functions: bite waits with a floor, material rewards,
 * the life share and the table shares scaled around it, picks against cumulative shares, graded
 * catches with pity, fish sizes per grade, and decoding a tug from its index.
 */
package no.garnera.ultimateskyblock.fishing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Guards void fishing's numbers: waits, table shares, the graded catch with pity, sizes, and the tug index. */
class FishingRulesTest {

    /**
     * Grade shares summing to 1, with cumulative bounds at 0.5, 0.8 and 1.0.
     */
    private static final double[] SHARES = {0.5, 0.3, 0.2};

    @Test
    void waitsAreShortenedByLureButNeverBelowTheFloor() {
        assertEquals(10.0 / 3, FishingRules.expectedWait(7, 5, 3, 3), 1e-9);   // (3 + 3 + 4) / 3
        assertEquals(8, FishingRules.wait(20, 5, 3, 0.5));                     // round(7.5)
        // The result 3 is the floor, which the wait never goes below.
        assertEquals(3, FishingRules.wait(4, 5, 3, 1.0));
        assertEquals(2.0, FishingRules.materialReward(0.25, 3), 1e-9);
        assertEquals(10.0, FishingRules.materialReward(0.0001, 100), 1e-9);
        assertEquals(1.5, FishingRules.materialReward(0.25, 1.5), 1e-9);
    }

    @Test
    void lifeShareIsCappedAndTheOtherTablesScaleUp() {
        int[] weights = {60, 30, 10};
        // 60 of 100 would be 0.6, so the share is capped at 0.5.
        assertEquals(0.5, FishingRules.lifeShare(weights, 0.5), 1e-9);
        assertArrayEquals(new double[] {0.2, 0.6, 0.2}, FishingRules.tableShares(weights, 0.5), 1e-9);
        assertArrayEquals(new double[] {0.0, 0.75, 0.25}, FishingRules.tableShares(weights, 0.6), 1e-9);
        // With all weights zero, the whole share goes to the first table instead of dividing by
        // zero.
        assertArrayEquals(new double[] {1.0, 0.0, 0.0}, FishingRules.tableShares(new int[] {0, 0, 0}, 0.5), 1e-9);
    }

    @Test
    void pickWalksTheSharesIgnoringNegativeOnes() {
        // 0.79 is below the 0.8 bound and stays at index 1. Exactly 0.8 moves on to index 2, so
        // each bound belongs to the next entry.
        assertEquals(1, FishingRules.pick(SHARES, 0.79));
        assertEquals(2, FishingRules.pick(SHARES, 0.8));
        // The negative share adds nothing, so even a roll of 0 skips it.
        assertEquals(1, FishingRules.pick(new double[] {-1, 1}, 0.0));
        // A roll of 1.0 still lands on the last index rather than running past the array.
        assertEquals(2, FishingRules.pick(SHARES, 1.0));
    }

    @Test
    void gradeIsTheBestDrawRaisedByPity() {
        // 0.85 passes the 0.8 bound while 0.1 does not, and the better of the two draws decides
        // the grade.
        assertEquals(FishingRules.TROPHY, FishingRules.grade(new double[] {0.1, 0.85}, SHARES, 0, 0, 0, 0));
        assertEquals(FishingRules.MYTHIC, FishingRules.grade(new double[] {0.1}, SHARES, 4, 9, 5, 10));
        assertEquals(FishingRules.TROPHY, FishingRules.grade(new double[] {0.1}, SHARES, 4, 0, 5, 10));
        assertEquals(FishingRules.COMMON, FishingRules.grade(new double[] {0.1}, SHARES, 100, 100, 0, 0));
        assertTrue(FishingRules.pityDue(5, false, 5, 100, 0.5));      // the first drop's own pity
        assertFalse(FishingRules.pityDue(5, true, 5, 100, 0.5));      // then the shared 100 * (1 - 0.5)
        assertTrue(FishingRules.pityDue(50, true, 5, 100, 0.5));
    }

    @Test
    void sizeSitsInTheGradesBandAndMythicsExceedMax() {
        // A common at zero rolls sits at the minimum of 10. A mythic at full rolls reaches 135,
        // beyond the 110 maximum.
        assertEquals(105, FishingRules.size(FishingRules.TROPHY, 10, 110, 0.5, 0.5));
        assertEquals(135, FishingRules.size(FishingRules.MYTHIC, 10, 110, 1.0, 1.0));
        assertEquals(10, FishingRules.size(FishingRules.COMMON, 10, 110, 0.0, 0.0));
    }

    @Test
    void tugFromANetworkIndexFallsBackToFlick() {
        // Index 5 is valid. Values outside the range, such as 6 and -1, fall back to FLICK instead
        // of throwing.
        assertEquals(Tug.RISE, Tug.byIndex(5));
        assertEquals(Tug.FLICK, Tug.byIndex(6));
        assertEquals(Tug.FLICK, Tug.byIndex(-1));
    }
}
