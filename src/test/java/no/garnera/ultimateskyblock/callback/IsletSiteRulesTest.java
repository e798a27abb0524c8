/*
 * Exercises IsletSiteRules on small hand-made lists: ring numbers from a distance and an edge
 * array, nearest-site lookup with filters, merging a site into a list, and a weighted draw that is
 * repeated after a rejection. The test supplies every random number, so each outcome is fixed.
 */
package no.garnera.ultimateskyblock.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import no.garnera.ultimateskyblock.callback.IsletSiteRules.Site;

import org.junit.jupiter.api.Test;

/** Guards the islet index: rings, the nearest unvisited islet, merging survey estimates, and the replayed pick. */
class IsletSiteRulesTest {

    /**
     * All test sites sit at y 64; only x and z vary.
     */
    private static Site site(String id, String kind, int x, int z, boolean estimated) {
        return new Site(id, kind, x, 64, z, estimated);
    }

    @Test
    void ringCountsTheEdgesReached() {
        // The edges are 300 and 100, written in that order. Below 100 is ring 1, reaching 100 is
        // ring 2, and reaching 300 is ring 3.
        assertEquals(1, IsletSiteRules.ring(99, new int[] {300, 100}));
        assertEquals(2, IsletSiteRules.ring(100, new int[] {300, 100}));
        assertEquals(3, IsletSiteRules.ring(300, new int[] {300, 100}));
    }

    @Test
    void nearestSkipsVisitedAndOtherKindsAndBreaksTiesById() {
        List<Site> sites = List.of(site("d:1,0", "woodland", 3, 4, false), site("d:0,1", "woodland", 4, 3, false),
                site("d:0,0", "woodland", 1, 0, false), site("d:2,2", "frost", 0, 2, false));
        assertEquals("d:0,0", IsletSiteRules.nearest(sites, 0, 0, null).orElseThrow().id());
        // With d:0,0 visited and the frost site skipped, d:1,0 and d:0,1 both lie 5 away, and the
        // lower id d:0,1 wins.
        assertEquals("d:0,1", IsletSiteRules.nearestUnvisited(sites, 0, 0, Set.of("d:0,0"), "woodland").orElseThrow().id());
        assertEquals(Optional.empty(), IsletSiteRules.nearest(sites, 0, 0, "desert"));
    }

    @Test
    void anEstimateNeverReplacesAGeneratedPosition() {
        Site generated = site("a", "woodland", 10, 10, false);
        Site estimate = site("a", "woodland", 99, 99, true);
        Site other = site("b", "woodland", 0, 0, true);
        // An estimate with the same id leaves the list unchanged, a generated site replaces an
        // estimate at its index, and an unknown id is appended.
        assertEquals(List.of(generated, other), IsletSiteRules.merge(List.of(generated, other), estimate));
        assertEquals(List.of(generated, other), IsletSiteRules.merge(List.of(estimate, other), generated));
        assertEquals(List.of(other, generated), IsletSiteRules.merge(List.of(other), generated));
    }

    @Test
    void replayDrawsByWeightAndRedrawsWithoutARejectedEntry() {
        Map<String, Integer> weights = Map.of("a", 2, "b", 3);
        List<Integer> bounds = new ArrayList<>();
        int[] rolls = {3, 1};
        int[] next = {0};
        // The total weight is 5: a covers rolls 0–1 and b covers 2–4, so roll 3 picks b. Once b is
        // rejected the bound drops to 2, and roll 1 picks a.
        Optional<String> picked = IsletSiteRules.replay(List.of("a", "b"), weights::get,
                bound -> { bounds.add(bound); return rolls[next[0]++]; }, s -> !s.equals("b"));
        assertEquals(Optional.of("a"), picked);
        assertEquals(List.of(5, 2), bounds);     // b (roll 3 of 5) rejected, then only a's 2 remain
        // A single candidate is judged without calling the roller; when it is rejected, the result
        // is empty.
        assertEquals(Optional.empty(), IsletSiteRules.replay(List.of("a"), weights::get,
                bound -> { throw new AssertionError("no draw for one candidate"); }, s -> false));
    }
}
