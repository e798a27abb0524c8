package no.garnera.ultimateskyblock.eater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import no.garnera.ultimateskyblock.eater.FightRules.Act;
import no.garnera.ultimateskyblock.eater.FightRules.Event;
import no.garnera.ultimateskyblock.eater.FightRules.Part;
import no.garnera.ultimateskyblock.eater.FightRules.Phase;

import org.junit.jupiter.api.Test;

/** Guards the Eater fight: the summon's refusals, crew scaling, the one-way phases, which hits count, and the act schedule. */
class FightRulesTest {

    private static final FightRules.Settings S = FightRules.Settings.defaults();

    @Test
    void theSummonRefusesAtTheFirstFailingCheckAndSpeaksOnlyFromTheWorldChecksOn() {
        // Checks are tried in order and the first failing one decides the refusal.
        var ok = new SummonRules.Checks(true, Eater.Stage.ANSWERED, true, true, false, true, true, true);
        assertEquals(SummonRules.Refusal.NONE, SummonRules.check(ok));
        // No egg and daytime both fail: the egg is checked first and stays silent.
        var noEggByDay = new SummonRules.Checks(true, Eater.Stage.ANSWERED, true, false, false, false, true, true);
        assertEquals(SummonRules.Refusal.NO_EGG, SummonRules.check(noEggByDay));
        assertFalse(SummonRules.speaks(SummonRules.Refusal.NO_EGG));
        var festival = new SummonRules.Checks(true, Eater.Stage.ANSWERED, true, true, true, true, false, true);
        assertEquals(SummonRules.Refusal.FESTIVAL, SummonRules.check(festival));
        // A festival refusal is told to the player, unlike the silent egg refusal.
        assertTrue(SummonRules.speaks(SummonRules.Refusal.FESTIVAL));
        assertEquals(SummonRules.Refusal.BOBBER, SummonRules.check(
                new SummonRules.Checks(true, Eater.Stage.ANSWERED, true, true, false, true, true, false)));
        // The crew is held to 1 through 3: 7 gives 3, and 0 still gives 1.
        assertEquals(3, SummonRules.crew(7));
        assertEquals(1, SummonRules.crew(0));
    }

    @Test
    void crewsPastThreeUseTheLastEntryAndTheFightOnlyMovesForward() {
        // Health 600 x 2.2, bites every 8 s; a crew of 0 reads the first entries (600 x 1.0, 12 s).
        FightRules.Scale big = FightRules.scale(5, S);
        // 600 x 2.2 = 1320. The bite every 160 ticks is 8 s at 20 ticks a second.
        assertEquals(1320.0, big.health(), 1e-9);
        assertEquals(160, big.biteTicks());
        // 240 ticks is the 12 s of the first entry.
        assertEquals(240, FightRules.scale(0, S).biteTicks());
        assertEquals(600.0, FightRules.scale(0, S).health(), 1e-9);

        // phase(health fraction, current phase).
        assertEquals(Phase.EDGE, FightRules.phase(0.66, Phase.BELOW));
        assertEquals(Phase.DRAG, FightRules.phase(0.2, Phase.BELOW));   // a big hit skips the edge
        assertEquals(Phase.DRAG, FightRules.phase(0.9, Phase.DRAG));    // healing never steps back

        assertTrue(FightRules.counts(Phase.BELOW, Part.EYE, true, false, false));
        assertFalse(FightRules.counts(Phase.BELOW, Part.EYE, false, true, true));  // eye hidden
        assertFalse(FightRules.counts(Phase.BELOW, Part.JAW, true, true, true));   // wrong part
        assertFalse(FightRules.counts(Phase.DRAG, Part.BODY, true, true, true));
        // Body hits deal nothing, whatever the phase.
        assertEquals(0.0, FightRules.partFactor(S, Part.BODY));
    }

    @Test
    void actsLandInOrderWithTheirTelegraphFlooredAndTheGreatBiteOpensTheDrag() {
        // Crew 3: bites every 160, sprays every 240, calls every 600; telegraph 30 is floored to 40.
        FightRules.Scale crew = FightRules.scale(3, S);
        // Each event starts 40 ticks before it lands: bites at 160, 320, 480 and sprays at 240,
        // 480. Calls every 600 fall past the end at 500. At the shared tick 480, the bite comes
        // before the spray.
        assertEquals(List.of(
                new Event(120, 160, Act.BITE), new Event(200, 240, Act.SPRAY), new Event(280, 320, Act.BITE),
                new Event(440, 480, Act.BITE), new Event(440, 480, Act.SPRAY)),
                FightRules.schedule(Phase.BELOW, 0, 500, crew, S));
        // The drag opens with one great bite, landing 40 after the phase start.
        assertEquals(List.of(new Event(1000, 1040, Act.GREAT_BITE)),
                FightRules.schedule(Phase.DRAG, 1000, 1100, crew, S));
        assertEquals(List.of(), FightRules.schedule(Phase.DRAG, 1000, 1040, crew, S)); // lands at the end: dropped
    }
}
