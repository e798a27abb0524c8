package no.garnera.ultimateskyblock.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** Guards hint pacing (repeats, the show cap, open hints, the global gap, the hourly budget) and the saved hint state. */
class HintRulesTest {

    /** Gap 100, two shows, repeat after 1000, three an hour, one open at a time. */
    private static final HintRules.Config CFG = new HintRules.Config(true, 100, 2, 1000, 3, 1);

    @Test
    void aShownHintWaitsToRepeatAndStopsAtTheShowCap() {
        HintState state = HintState.EMPTY;
        assertTrue(HintRules.mayShow(state, "a", 0, CFG));
        state = state.shown("a", 0);
        // Shown at 0 with a repeat wait of 1000: tick 999 is too soon and 1000 is allowed.
        assertFalse(HintRules.mayShow(state, "a", 999, CFG));
        assertTrue(HintRules.mayShow(state, "a", 1000, CFG));
        state = state.shown("a", 1000);
        // Two shows reach the cap of two, so no later tick brings it back.
        assertFalse(HintRules.mayShow(state, "a", 100_000, CFG));
        // A completed hint is not shown again. With the first Config field false, no hint is
        // shown.
        assertFalse(HintRules.mayShow(HintState.EMPTY.completed("a"), "a", 0, CFG));
        assertFalse(HintRules.mayShow(HintState.EMPTY, "a", 0,
                new HintRules.Config(false, 100, 2, 1000, 3, 1)));
    }

    @Test
    void aNewHintWaitsForOpenOnesTheGapAndTheHourlyBudget() {
        HintState state = HintState.EMPTY.shown("a", 0);
        assertFalse(HintRules.mayShow(state, "b", 200, CFG));           // "a" is still open
        // An open hint stops blocking others once OPEN_TICKS have passed since its show.
        assertTrue(HintRules.mayShow(state, "b", HintRules.OPEN_TICKS, CFG)); // "a" went stale
        state = state.completed("a");
        assertFalse(HintRules.mayShow(state, "b", 99, CFG));            // global gap
        assertTrue(HintRules.mayShow(state, "b", 200, CFG));
        state = state.shown("b", 200).completed("b").shown("c", 400).completed("c");
        // Shows at 0, 200 and 400 use up the budget of three an hour.
        assertFalse(HintRules.mayShow(state, "d", 600, CFG));           // three in the hour
        // 72 000 ticks is an hour at 20 ticks a second, so the show at 0 has left the window.
        assertTrue(HintRules.mayShow(state, "d", 72_000, CFG));         // the first one left the hour
    }

    @Test
    void ticksAheadOfNowAfterARollbackDoNotBlock() {
        // Ticks recorded ahead of now (5000 against 100) hold back neither the gap nor the repeat
        // wait.
        HintState state = HintState.EMPTY.shown("a", 5_000).completed("a");
        assertTrue(HintRules.mayShow(state, "b", 100, CFG));
        assertTrue(HintRules.mayShow(HintState.EMPTY.shown("a", 5_000), "a", 100, CFG));
    }

    @Test
    void savedHintStateReadsBackTheSame() {
        HintState state = HintState.EMPTY.shown("a", 10).shown("b", 20).completed("a")
                .owing("lost_pick").sawHall().sawBoss("moonmaw").digested(500);
        // A round trip through JSON must give an equal state, with every field set above.
        assertEquals(state, HintState.CODEC.parse(JsonOps.INSTANCE,
                HintState.CODEC.encodeStart(JsonOps.INSTANCE, state).getOrThrow()).getOrThrow());
    }
}
