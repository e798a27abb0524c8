package no.garnera.ultimateskyblock.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.junit.jupiter.api.Test;

/** Guards when a raid may start or be summoned again, when it was flawless, and how many come per wave. */
class RaidRulesTest {

    @Test
    void startGatesGapAndBottleWait() {
        // Only the fourth input is true here, and each case below sets one blocker on top.
        assertTrue(RaidRules.mayStart(false, false, false, true, false, false));
        assertFalse(RaidRules.mayStart(false, false, false, true, true, false));   // festival day
        assertFalse(RaidRules.mayStart(false, false, false, true, false, true));   // held
        assertFalse(RaidRules.mayStart(false, true, false, true, false, false));   // red moon
        assertFalse(RaidRules.redMoonMayOpen(true, 0));
        assertTrue(RaidRules.redMoonMayOpen(true, 1));
        // The result is the smaller of the two: a flawless run may shorten the gap but never
        // lengthen it.
        assertEquals(5, RaidRules.gapDays(true, 5, 7));                              // flawless only shortens
        assertEquals(3, RaidRules.gapDays(true, 5, 3));
        // An empty first list is never flawless, and neither is one holding a name absent from the
        // second.
        assertFalse(RaidRules.flawless(List.of(), List.of("a")));
        assertFalse(RaidRules.flawless(List.of("a", "b"), List.of("a")));
        // Three days is 3 x 24,000 = 72,000 ticks; -1 marks an unset time.
        assertTrue(RaidRules.bottleAllowed(72_000, 0, -1, 3));                     // three days to the tick
        assertFalse(RaidRules.bottleAllowed(71_999, 0, -1, 3));
        // With the other time at 50,000, tick 100,000 is only 50,000 ticks later, under three
        // days.
        assertFalse(RaidRules.bottleAllowed(100_000, -1, 50_000, 3));
    }

    @Test
    void wavesScaleByCrewAndOmenAndKeepPresentTypes() {
        SkyblockConfig cfg = new SkyblockConfig();
        // Crew 2 (x1.5) at omen 3 (+20%): factor 1.8 on wave 2's {5, 2, 1, 1, 1}.
        assertEquals(new RaidWaves.Counts(9, 4, 2, 2, 2), RaidWaves.counts(cfg, 2, 3, 2));
        // Omen 0 reads as 1 and a lone crew is x1: wave 0 as written, zeros stay zero.
        assertEquals(new RaidWaves.Counts(3, 1, 0, 0, 0), RaidWaves.counts(cfg, 1, 0, 0));
        cfg.crewscaleEnabled = false;
        // With crew scaling off, a crew of 9 counts as 1: wave 0 totals 3 + 1 = 4.
        assertEquals(4, RaidWaves.counts(cfg, 9, 1, 0).total());
        cfg.raidWaveWitches = new int[] {0, 1};
        assertEquals(2, RaidWaves.waveCount(cfg));                                   // the shortest table
    }
}
