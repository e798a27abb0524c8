/*
 * Tests the turn's pure rule methods with literal arguments and no server, plus HoldMeter. Each
 * case pins one boundary: the order in which the proposal is refused, the first tick each ring may
 * open, affix and sculk limits, the key a position maps to, and how long a gap a hold survives.
 */
package no.garnera.ultimateskyblock.turn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Guards the turn: the proposal's refusals in order, when each ring opens, affixes, sculk limits and reward keys. */
class TurnRulesTest {

    @Test
    void proposalRefusesWithTheFirstFailingCondition() {
        assertEquals(TurnRules.Refusal.OFF, TurnRules.check(false, true, false, false, true, true));
        // Later failures never show: BEGUN wins here although the third input is false.
        assertEquals(TurnRules.Refusal.BEGUN, TurnRules.check(true, true, false, false, true, true));
        assertEquals(TurnRules.Refusal.NO_DRAGON, TurnRules.check(true, false, false, false, false, false));
        // With the third input true, a false fourth gives NO_VESSEL even though the last input is
        // false.
        assertEquals(TurnRules.Refusal.NO_VESSEL, TurnRules.check(true, false, true, false, true, false));
        assertEquals(TurnRules.Refusal.QUIET_HOUR, TurnRules.check(true, false, true, true, false, true));
        // Only the first true, the second false, the third and fourth true and the last false give
        // no refusal.
        assertEquals(TurnRules.Refusal.NONE, TurnRules.check(true, false, true, true, false, false));
    }

    @Test
    void ringsOpenAtDawnAfterGraceThenByGapOrElites() {
        // 1000 plus one day of 24000 is 25000, which rounds up to the next dawn at 48000; 0 plus
        // 24000 already sits on a dawn and stays.
        assertEquals(48_000, TurnRules.firstDawn(1_000, 1));        // 25000 rounds up to the next dawn
        assertEquals(24_000, TurnRules.firstDawn(0, 1));
        assertTrue(TurnRules.stageDue(0, 3, 48_000, 1_000, 0, false, 1, 2, 0, 0));
        // One tick before 48000, ring 0 is not yet due.
        assertFalse(TurnRules.stageDue(0, 3, 47_999, 1_000, 0, false, 1, 2, 0, 0));
        // Ring 1 after ring 0 at 50000 with a 2-day gap: due at 98000, or earlier with 4 elites.
        assertFalse(TurnRules.stageDue(1, 3, 98_000, 0, 50_000, false, 1, 2, 9, 4));   // not visited
        // 98000 is 50000 plus two days of 24000, so the gap alone makes ring 1 due once it was
        // visited.
        assertTrue(TurnRules.stageDue(1, 3, 98_000, 0, 50_000, true, 1, 2, 0, 4));
        // One tick short of the gap, 3 elites of the needed 4 do not open it.
        assertFalse(TurnRules.stageDue(1, 3, 97_999, 0, 50_000, true, 1, 2, 3, 4));
        // With all 4 elites at 60000 the ring opens before the gap ends, which counts as early.
        assertTrue(TurnRules.openedEarly(1, 3, 60_000, 0, 50_000, true, 1, 2, 4, 4));
        // At 98000 the gap is due anyway, so the opening is not early.
        assertFalse(TurnRules.openedEarly(1, 3, 98_000, 0, 50_000, true, 1, 2, 4, 4));
        assertFalse(TurnRules.stageDue(3, 3, 999_999, 0, 0, true, 0, 0, 9, 1));        // all rings done
    }

    @Test
    void affixesSculkAndKeys() {
        // The last argument caps the count at 3.
        assertEquals(3, TurnRules.affixCount(1, 2, 2, 5, 3));     // capped at three
        // A 0 as the first argument, or a 2 as the fourth, leaves the count at the base 2.
        assertEquals(2, TurnRules.affixCount(0, 2, 2, 5, 3));
        assertEquals(2, TurnRules.affixCount(1, 2, 2, 2, 3));
        // A base of 4 is kept whole although it passes the cap of 3.
        assertEquals(4, TurnRules.affixCount(1, 4, 1, 5, 3));     // never below base
        // Sculk is allowed with 9 of 10 and the third value above 400; exactly 400, or a count of
        // 10 of 10, refuses it.
        assertTrue(TurnRules.sculkAllowed(9, 10, 401, 20, false));
        assertFalse(TurnRules.sculkAllowed(9, 10, 400, 20, false));
        assertFalse(TurnRules.sculkAllowed(10, 10, 9999, 20, false));
        List<Long> centres = List.of(new BlockPos(100, 64, 0).asLong(), new BlockPos(300, 64, 0).asLong());
        // Within 10 of the centre at 100, 0, the key names that islet by its x and z.
        assertEquals("islet:100,0", TurnRules.keyFor(new BlockPos(105, 70, 0), centres, 10));
        // Far from every centre the key falls back to a cell, where the negative x gives -1 rather
        // than 0.
        assertEquals("cell:-1,2", TurnRules.keyFor(new BlockPos(-1, 64, 130), centres, 10));
    }

    @Test
    void holdingCountsGapsUpToTenTicks() {
        // A 10-tick gap after start(0) counts in full, and done(10) holds at that total.
        HoldMeter m = HoldMeter.start(0).next(10);
        assertEquals(10, m.held());
        assertTrue(m.done(10));
        assertEquals(new HoldMeter(21, 0), m.next(21));            // an eleven-tick gap starts over
    }
}
