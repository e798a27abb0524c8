package no.garnera.ultimateskyblock.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Guards the skill level curve: gentle to level 10, steep past it, capped, and the death drain. */
class SkillCurveTest {

    @Test
    void costIsGentleToTenThenStepTimesLevel() {
        assertEquals(3_000, SkillCurve.xpFor(3, 1000));            // 500 + 1000 + 1500
        // The first ten levels cost 500 × level: 500 × 55 = 27,500.
        assertEquals(27_500, SkillCurve.xpFor(10, 1000));
        assertEquals(50_500, SkillCurve.xpFor(12, 1000));          // 27500 + 11000 + 12000
        // With step 0, the first ten still cost 27,500, so that part does not follow the step.
        // Level 11 costs 1 × 11.
        assertEquals(27_511, SkillCurve.xpFor(11, 0));             // the step is floored at 1
    }

    @Test
    void levelIntoAndNeedFollowTheCurveAndStopAtTheCap() {
        assertEquals(9, SkillCurve.level(27_499, 15, 1000));
        assertEquals(10, SkillCurve.level(27_500, 15, 1000));
        // 27,600 is 100 into level 10. need is level 11's full cost, 11 × 1000, not the 10,900
        // left.
        assertEquals(100, SkillCurve.into(27_600, 15, 1000));
        assertEquals(11_000, SkillCurve.need(27_600, 15, 1000));
        // Past the cap the level stays at 12, and into and need are 0.
        assertEquals(12, SkillCurve.level(1_000_000_000L, 12, 1000));
        assertEquals(0, SkillCurve.into(1_000_000_000L, 12, 1000));
        assertEquals(0, SkillCurve.need(1_000_000_000L, 12, 1000));
    }

    @Test
    void drainTakesOnlyProgressIntoTheLevelAndSparesLowLevels() {
        long xp = 3_400; // level 3 (3000), 400 into it
        // Half of the 400 into level 3 is taken. xp never drops below the level's own 3,000.
        assertEquals(3_200, SkillCurve.drained(xp, 15, 0.5));
        assertEquals(3_000, SkillCurve.drained(xp, 15, 2.0));      // fraction clamped to 1
        assertEquals(3_400, SkillCurve.drained(xp, 15, -1.0));
        assertEquals(3_400, SkillCurve.drained(xp, 15, 0.5, 3, 5)); // level 3 is below 5: free
        // A level equal to the floor is drained. Only levels below it are spared.
        assertEquals(3_200, SkillCurve.drained(xp, 15, 0.5, 5, 5));
    }
}
