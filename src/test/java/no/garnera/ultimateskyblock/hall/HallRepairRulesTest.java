/*
 * Checks the pure rules behind the hall's night repair, using game-time ticks in a 24000-tick day
 * and no server.
 */
package no.garnera.ultimateskyblock.hall;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Guards the hall's night repair clock: dawn crossings, night, the hammer step and what may be restored. */
class HallRepairRulesTest {

    @Test
    void dawnIsCrossedOnlyAtADayBoundaryIncludingNegativeClocks() {
        assertTrue(HallRepairRules.crossedDawn(23_999, 24_000));
        assertFalse(HallRepairRules.crossedDawn(24_000, 47_999));
        // The negative cases agree with floor division by 24000: -1 lies in day -1 and 0 in day 0,
        // while -24000 and -1 both lie in day -1.
        assertTrue(HallRepairRules.crossedDawn(-1, 0));
        assertFalse(HallRepairRules.crossedDawn(-24_000, -1));
    }

    @Test
    void repairHammersEveryFortyTicksAtNightOnly() {
        // 36000 is tick 12000 of its day, which counts as night, and 80 is a multiple of 40. 81 is
        // not a multiple of 40, and 11999 is still day.
        assertTrue(HallRepairRules.workStep(36_000, 80));
        assertFalse(HallRepairRules.workStep(36_000, 81));
        assertFalse(HallRepairRules.workStep(11_999, 80));
        assertTrue(HallRepairRules.night(-1));                    // 23999 within the day
    }

    @Test
    void restoreNeedsAirOrRuinNotRestoredAndNoItems() {
        assertTrue(HallRepairRules.mayRestore(false, true, false, false));
        assertFalse(HallRepairRules.mayRestore(true, true, false, true));
        assertFalse(HallRepairRules.mayRestore(true, false, true, false));
        assertFalse(HallRepairRules.mayRestore(false, false, false, false));
    }
}
