/*
 * Checks pure ferry rules with literal numbers and no server: the distance flown from a movement
 * vector, and the day-count checks for the boarding cue, restoring and tearing.
 */
package no.garnera.ultimateskyblock.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Guards the ferry: distance flown per sweep, the daily boarding cue and when an empty cell is restored. */
class FerryRulesTest {

    @Test
    void flownIsRoundedAndATeleportCountsNothing() {
        // The flown distance is the vector length rounded: 3, 4, 0 gives 5, and 2.5 rounds up to
        // 3.
        assertEquals(5, FerryRules.flown(3, 4, 0));
        assertEquals(3, FerryRules.flown(2.5, 0, 0));
        // A negative component counts by its size: -64 gives 64.
        assertEquals(64, FerryRules.flown(0, -64, 0));
        // Just past 64 counts as a teleport and gives 0, while 64 itself still counts.
        assertEquals(0, FerryRules.flown(64.01, 0, 0));
    }

    @Test
    void cuesAndRestoresFollowTheDayCount() {
        // -1 as the last cue day always cues; the same day does not, an earlier day does.
        assertTrue(FerryRules.boardCueDue(-1, 0));
        assertFalse(FerryRules.boardCueDue(5, 5));
        assertTrue(FerryRules.boardCueDue(4, 5));
        // With 10 and 3, a restore is due at day 13 but not 12, and NOT_COUNTING never makes one
        // due.
        assertTrue(FerryRules.restoreDue(13, 10, 3));
        assertFalse(FerryRules.restoreDue(12, 10, 3));
        assertFalse(FerryRules.restoreDue(99, FerryRules.NOT_COUNTING, 0));
        // A tear is due with true even at 1, and not with false even at 3.
        assertTrue(FerryRules.tearDue(true, 1));
        assertFalse(FerryRules.tearDue(false, 3));
    }
}
