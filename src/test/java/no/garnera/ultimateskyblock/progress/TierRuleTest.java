/*
 * Checks TierRule and ChartRules as pure functions on small hand-built inputs, with no server.
 * Sites come from site(), all at height 64 with kind "reef" and the last flag false.
 */
package no.garnera.ultimateskyblock.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import no.garnera.ultimateskyblock.callback.IsletSiteRules;

import org.junit.jupiter.api.Test;

/** Guards progress: when a tier opens and how far it carries, and the chart's heights, rows and parcel. */
class TierRuleTest {

    @Test
    void aTierOpensWithItsGatesAndAllButTwoTasksAndReachStopsAtTheFirstShutTier() {
        // Arguments are tasks done, tier size, gates done and gate count. 8 of 10 with both gates
        // passes, while 7 of 10 fails.
        assertTrue(TierRule.opens(8, 10, 2, 2));
        assertFalse(TierRule.opens(7, 10, 2, 2));
        assertFalse(TierRule.opens(10, 10, 1, 2));   // a gate still open
        assertFalse(TierRule.opens(0, 0, 0, 0));     // an empty tier never opens
        // From tier 1 to 5 with tier 3 shut, reach returns 3; with every tier open it returns 5.
        assertEquals(3, TierRule.reach(1, 5, t -> t != 3));
        assertEquals(5, TierRule.reach(1, 5, t -> true));
    }

    @Test
    void theChartListsUnvisitedSitesNearestFirstAndReadsSmallRisesAsLevel() {
        var a = site("a", 10, 0);
        var b = site("b", 0, 10);
        var c = site("c", 3, 0);
        List<IsletSiteRules.Site> sites = List.of(b, a, c);
        // c is left out as visited, and a and b both lie 10 from the origin, so the tie is broken
        // by id and the limit of 2 keeps both.
        assertEquals(List.of(a, b), ChartRules.listed(sites, 0, 0, Set.of("c"), 2));  // a and b tie: by id
        assertEquals(Optional.of(a), ChartRules.nearestListed(sites, 0, 0, Set.of("c")));
        assertEquals(Optional.empty(), ChartRules.nearestListed(sites, 0, 0, Set.of("a", "b", "c")));
        // A drop of 4 reads as level with 0, while a drop of 5 reads as below by 5.
        assertEquals(new ChartRules.Height("level", 0, true), ChartRules.height(-4, true));
        assertEquals(new ChartRules.Height("below", 5, false), ChartRules.height(-5, false));
        // The parcel is due for 2 when the set holds "2", but not for "3" or an empty set.
        assertTrue(ChartRules.parcelDue(2, Set.of("2")));
        assertFalse(ChartRules.parcelDue(2, Set.of("3")));
        assertFalse(ChartRules.parcelDue(3, Set.of()));
    }

    private static IsletSiteRules.Site site(String id, int x, int z) {
        return new IsletSiteRules.Site(id, "reef", x, 64, z, false);
    }
}
