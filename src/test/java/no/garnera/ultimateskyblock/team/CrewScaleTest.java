package no.garnera.ultimateskyblock.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards who counts toward the crew size, the per-crew factor curve, and catalyst wear per kind. */
class CrewScaleTest {

    /**
     * A member who is not a spectator, fake player or ghost, is in the same dimension, and is at
     * the given squared distance.
     */
    private static CrewScale.Member near(double distanceSq) {
        return new CrewScale.Member(false, false, false, true, distanceSq);
    }

    @Test
    void onlyLivingRealMembersInReachCountAndNeverFewerThanOne() {
        List<CrewScale.Member> online = List.of(
                near(100),
                new CrewScale.Member(true, false, false, true, 0),    // spectator
                new CrewScale.Member(false, true, false, true, 0),    // fake player
                new CrewScale.Member(false, false, true, true, 0),    // ghost
                new CrewScale.Member(false, false, false, false, 0),  // other dimension
                near(101));                                           // just past a radius of 10
        // Only the first member counts, since 100 = 10² falls inside the radius and 101 does not.
        assertEquals(1, CrewScale.size(online, 10));
        assertEquals(1, CrewScale.size(List.of(), 10));
        // 50000² = 2.5e9 is past the int maximum of about 2.147e9.
        assertEquals(1, CrewScale.size(List.of(near(2.4e9)), 50_000));   // the radius squared does not overflow
    }

    @Test
    void factorClampsToTheCurveEnds() {
        double[] curve = {1.0, 1.5, 2.0};
        // The size picks the curve entry counting from 1. Sizes past either end clamp, and an
        // empty curve gives 1.0.
        assertEquals(1.5, CrewScale.factor(curve, 2));
        assertEquals(2.0, CrewScale.factor(curve, 5));
        assertEquals(1.0, CrewScale.factor(curve, 0));
        assertEquals(1.0, CrewScale.factor(new double[0], 4));
    }

    @Test
    void wearStartsOverWhenAKindReachesItsLife() {
        CatalystWear wear = new CatalystWear();
        // Returns the use count after this use. Reaching the life resets the kind to 0.
        assertEquals(1, wear.add("iron", 3));
        assertEquals(2, wear.add("iron", 3));
        assertEquals(1, wear.add("gold", 3));                   // counted per kind
        assertEquals(3, wear.add("iron", 3));                   // dies on this use
        assertEquals(0, wear.used("iron"));
        // Gold reaches 2, which is past the new life of 1, so it resets as well.
        assertEquals(2, wear.add("gold", 1));                   // a shorter life later resets too
        assertEquals(0, wear.used("gold"));
    }
}
