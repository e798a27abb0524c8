package no.garnera.ultimateskyblock.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards how a closed run is scored: legacy points, stars per ladder, and bests against earlier runs. */
class RunStatsTest {

    /**
     * Fixes every other field so each test varies only what scoring reads. The last argument is
     * the run's legacy ceiling, which also picks its star ladder.
     */
    private static RunStats run(int n, int crew, int deaths, int tier, int challenges, int codex, Glory glory,
            boolean hall, int legacyMax) {
        return new RunStats("s", n, "w", 0L, crew, 5L, 0L, tier, challenges, codex, deaths, 0,
                RunStats.ALL_DEAD, 0L, 0L, glory, legacyMax, hall);
    }

    @Test
    void legacyPointsAddUpEveryLineToTheCeiling() {
        Glory all = new Glory(5, List.of(), true, true, "a", true, List.of(), true);
        // Every line at its top value lands exactly on the ceiling passed in, 21.
        assertEquals(21, run(1, 1, 0, 9, 50, 1200, all, true, 21).legacyPoints());
        // Tier 1 and a crewless deathless run score nothing; heat 4 misses the hot-clear point:
        // 1 for 20+ challenges and 2 for the clear.
        assertEquals(3, run(1, 0, 0, 1, 34, 399, new Glory(4, List.of(), true, false), false, 21).legacyPoints());
    }

    @Test
    void starsUseTheLadderOfTheRunsCeiling() {
        // The same 17 points give 4 stars on the 40 ladder but 3 on the 21 ladder.
        assertEquals(4, RunStats.starsFor(17, RunStats.LEGACY_MAX_40));
        assertEquals(3, RunStats.starsFor(17, 21));
        // 13 and 17 share a step on the 21 ladder, and 3 is below its first step.
        assertEquals(3, RunStats.starsFor(13, 21));
        assertEquals(0, RunStats.starsFor(3, 21));
    }

    @Test
    void bestsNeedAStrictWinAndSkipTheRunItself() {
        RunStats earlier = run(1, 1, 0, 3, 20, 100, new Glory(9, List.of(), false, false), false, 21);
        RunStats now = run(2, 1, 0, 3, 25, 100, new Glory(2, List.of(), true, false), false, 21);
        // Tier and codex tie at 3 and 100, so neither counts: a best needs a strict win.
        // Challenges counts because 25 beats 20.
        assertEquals(EnumSet.of(RunStats.Measure.CHALLENGES, RunStats.Measure.HEAT),
                now.bestsAgainst(List.of(earlier, now)));
        // The run itself is skipped, so a list holding only itself gives no bests.
        assertEquals(EnumSet.noneOf(RunStats.Measure.class), now.bestsAgainst(List.of(now)));
    }
}
