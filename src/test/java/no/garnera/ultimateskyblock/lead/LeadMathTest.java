package no.garnera.ultimateskyblock.lead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.junit.jupiter.api.Test;

/** Guards the lead wares (when they open and how many uses a visit gets), the half-cost cue and the pity counter. */
class LeadMathTest {

    @Test
    void waresOpenByTierAndCountUsesUpToTheCap() {
        // The two numbers passed to wareOpen and wareUses are checked against these book and rep
        // bars.
        SkyblockConfig cfg = new SkyblockConfig();   // iron: book 1, rep 1, 2 a visit, cap 8; gold: rep 2
        assertTrue(LeadMath.wareOpen("L-IRON-1", 1, 1, true, cfg));
        assertFalse(LeadMath.wareOpen("L-IRON-1", 1, 1, false, cfg));     // never traded
        // A book value of 0 is below the iron bar of 1.
        assertFalse(LeadMath.wareOpen("L-IRON-1", 0, 5, true, cfg));
        assertFalse(LeadMath.wareOpen("L-GOLD-1", 9, 1, true, cfg));
        assertFalse(LeadMath.wareOpen("L-NONE", 9, 9, true, cfg));
        // The per-visit 2 plus both arguments, 6, stays under the cap of 8.
        assertEquals(2 + 3 + 1, LeadMath.wareUses("L-IRON-1", 3, 1, cfg));
        assertEquals(8, LeadMath.wareUses("L-GOLD-1", 9, 9, cfg));
        // Negative arguments add nothing, leaving 2.
        assertEquals(2, LeadMath.wareUses("L-GOLD-1", -4, -1, cfg));
        // Zero uses per visit closes the iron ware as well as leaving it no uses.
        cfg.ironWareUsesPerVisit = 0;
        assertFalse(LeadMath.wareOpen("L-IRON-1", 5, 5, true, cfg));
        assertEquals(0, LeadMath.wareUses("L-IRON-1", 5, 5, cfg));
        // With leads off, even a ware whose bars are met stays closed.
        cfg.leadsEnabled = false;
        assertFalse(LeadMath.wareOpen("L-GOLD-1", 9, 9, true, cfg));
    }

    @Test
    void halfIsCrossedOnceAndPityGuaranteesAtTheLimit() {
        assertTrue(LeadMath.crossedHalf(3, 4, 7));      // half of 7 rounds up to 4
        // 4 was already the half of 7, so moving on to 6 crosses nothing.
        assertFalse(LeadMath.crossedHalf(4, 6, 7));
        // Half of 8 is 4, and 3 does not reach it.
        assertFalse(LeadMath.crossedHalf(0, 3, 8));
        assertEquals(new Pity.Step(2, false), Pity.afterKill(1, false, 3));
        // The count reaches the limit of 3, so the drop is guaranteed and the count resets.
        assertEquals(new Pity.Step(0, true), Pity.afterKill(2, false, 3));
        assertEquals(new Pity.Step(0, false), Pity.afterKill(2, true, 3));   // a real drop resets
        assertEquals(new Pity.Step(0, false), Pity.afterKill(5, false, 0));  // pity off
    }
}
