/*
 * Drives the static rules in OathPathRules and QuarryRules with fixed numbers and two stub metric
 * sources, with no server. PLAYER answers from fixed maps, and TEAM answers zero or false to
 * everything. So a deed that passes here does so on the player's figures, or because it needs
 * nothing. The deed checks cover each kind used, a misspelt kind, a non-numeric bestiary argument
 * and a solo alternative.
 */
package no.garnera.ultimateskyblock.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import no.garnera.ultimateskyblock.ambition.StepRules;

import org.junit.jupiter.api.Test;

/** Guards the oath path rules: when a player is evaluated, when the fork opens, the one change, and deed reading. */
class OathPathRulesTest {

    /**
     * Counter "logs" is 5 and "solo_logs" is 2, others 0; only the flag "lit" is set; bestiary
     * kinds are 3 for hostility 2, else 0.
     */
    private static final OathPathRules.Player PLAYER = new OathPathRules.Player() {
        public long counter(String arg) { return Map.of("logs", 5L, "solo_logs", 2L).getOrDefault(arg, 0L); }
        public int distinct(String arg) { return 0; }
        public boolean flag(String arg) { return arg.equals("lit"); }
        public int bestiaryKinds(int hostility) { return hostility == 2 ? 3 : 0; }
    };

    /**
     * A team that has done nothing: every metric is 0 or false.
     */
    private static final StepRules.Metrics TEAM = new StepRules.Metrics() {
        public int distinct(String set) { return 0; }
        public long counter(String name) { return 0; }
        public boolean seal(String id) { return false; }
        public boolean advancement(String id) { return false; }
        public int bestiaryKinds(int rank) { return 0; }
        public int worksHeld() { return 0; }
        public boolean baneAvenged() { return false; }
    };

    /**
     * A deed with no alternative: null alternative kind, empty argument and a count of 0.
     */
    private static OathPathData.Deed deed(String kind, String arg, int n) {
        return new OathPathData.Deed("d", kind, arg, n, null, "", 0);
    }

    @Test
    void evaluationIsSpreadByHashAndTheForkAndChangeHaveTheirGates() {
        // floorMod(-7, 100) = 93, so that player is due on 93, 193, ... and not between.
        assertTrue(OathPathRules.due(-7, 93));
        // 193 is 93 + 100, the next turn of the same residue.
        assertTrue(OathPathRules.due(-7, 193));
        // 94 gives a different residue than 93, so the player is not due.
        assertFalse(OathPathRules.due(-7, 94));
        // The fork opens at 13; 12 is just below the boundary.
        assertFalse(OathPathRules.forkOpen(12));
        assertTrue(OathPathRules.forkOpen(13));
        // With no change used, the change is allowed once the first number reaches the second: 10
        // against 10 passes, 9 fails.
        assertTrue(OathPathRules.mayChange(false, 10, 10));
        assertFalse(OathPathRules.mayChange(false, 9, 10));
        assertFalse(OathPathRules.mayChange(true, 99, 10));     // one change only
    }

    @Test
    void deedsReadTheirKindAndASoloAlternativeReplacesTheDeed() {
        // "logs" is 5, so a count of 5 passes and 6 fails: the counter must be at least the deed's
        // number.
        assertTrue(OathPathRules.done(deed("player_counter", "logs", 5), PLAYER, TEAM, false));
        assertFalse(OathPathRules.done(deed("player_counter", "logs", 6), PLAYER, TEAM, false));
        assertTrue(OathPathRules.done(deed("player_flag", "lit", 0), PLAYER, TEAM, false));
        // The argument "2" is parsed as hostility 2, which reports 3 kinds, meeting the 3 needed.
        assertTrue(OathPathRules.done(deed("bestiary", "2", 3), PLAYER, TEAM, false));
        // An unknown kind reads as not done rather than throwing.
        assertFalse(OathPathRules.done(deed("player_countr", "logs", 1), PLAYER, TEAM, false)); // misspelt kind
        // A bestiary argument that is not an integer lets NumberFormatException escape from done.
        assertThrows(NumberFormatException.class,
                () -> OathPathRules.done(deed("bestiary", "hostile", 1), PLAYER, TEAM, false));

        // The alternative is player_counter on "solo_logs" needing 2, against the main deed's 99
        // logs.
        OathPathData.Deed withAlt = new OathPathData.Deed("d", "player_counter", "logs", 99, "player_counter", "solo_logs", 2);
        assertTrue(OathPathRules.done(withAlt, PLAYER, TEAM, true));    // solo: 2 solo_logs suffice
        assertFalse(OathPathRules.done(withAlt, PLAYER, TEAM, false));  // crew: needs 99 logs
    }

    @Test
    void quarryMarksFloorAndDriftStopsAtTheHeight() {
        // 7 and 3 give 2, a floored quotient; a zero second argument and a negative first both
        // give 0 rather than failing.
        assertEquals(2, QuarryRules.marksEarned(7, 3));
        assertEquals(0, QuarryRules.marksEarned(7, 0));
        assertEquals(0, QuarryRules.marksEarned(-4, 3));
        // The height is 64 + 6 = 70; at 70.5 the step is one DRIFT_STEP downward. At exactly 70 it
        // is 0. Raising the fourth argument from 100 to 101 counts as out of range and gives 0,
        // even at 80.
        assertEquals(-QuarryRules.DRIFT_STEP, QuarryRules.driftStep(70.5, 64, 6, 100, 10));
        assertEquals(0.0, QuarryRules.driftStep(70, 64, 6, 100, 10));    // exactly at the height
        assertEquals(0.0, QuarryRules.driftStep(80, 64, 6, 101, 10));    // out of range
    }
}
