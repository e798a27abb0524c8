/*
 * The rule helpers are fed hand-picked numbers with no server running, so each assertion pins one
 * boundary. The budget and dedupe cases walk a tick clock forward. The tell-order and waypoint
 * cases compare whole result lists and maps.
 */
package no.garnera.ultimateskyblock.place;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Guards how signals are rationed and heard (budget, reserve, dedupe, tier clamp, falloff) and the tell-before-strike order. */
class SignalRulesTest {

    @Test
    void budgetRefillsPerTickAndKeepsTheReserveFromMinorSignals() {
        SignalRules.Budget budget = new SignalRules.Budget(10);
        // The budget built with 10 is drained completely at tick 0.
        assertTrue(budget.take(0, 10));
        assertTrue(budget.take(4, 2));                 // 4 ticks refill 2
        assertFalse(budget.take(4, 1));                // same tick: nothing more
        // From tick 4 to tick 24, 20 ticks at one unit per two ticks refill 10, which the budget
        // caps at 10. The third argument 0.5 holds back half of it, 5, from this take.
        assertTrue(budget.take(24, 1, 0.5));           // refilled to 10; 1 + reserve 5 fits
        assertTrue(budget.take(24, 4, 0.5));           // 9 holds exactly 4 + 5
        assertFalse(budget.take(24, 1, 0.5));          // 5 left is all reserve
        assertTrue(budget.take(24, 5));                // a major may spend the reserve
    }

    @Test
    void dedupeClampAndFalloff() {
        SignalRules.Dedupe dedupe = new SignalRules.Dedupe();
        // The arguments are tick, cue id, a place key and a window of 20 ticks. Tick 119 falls
        // inside the window begun at 100, while tick 120 = 100 + 20 is fresh again, so the window
        // excludes its end tick.
        assertTrue(dedupe.fresh(100, "cue", 1L, 20));
        assertFalse(dedupe.fresh(119, "cue", 1L, 20));
        assertTrue(dedupe.fresh(119, "cue", 2L, 20));  // another place
        assertTrue(dedupe.fresh(120, "cue", 1L, 20));
        assertTrue(dedupe.isFresh(50, "cue", 1L, 20)); // a clock that went back is not blocked
        // MINOR with a MILESTONE bound comes back as NOTABLE, and MILESTONE with a MINOR bound
        // comes back as MAJOR.
        assertEquals(Signals.Tier.NOTABLE, SignalRules.clampTier(Signals.Tier.MINOR, Signals.Tier.MILESTONE));
        assertEquals(Signals.Tier.MAJOR, SignalRules.clampTier(Signals.Tier.MILESTONE, Signals.Tier.MINOR));
        // With range 16, a listener at 8 hears volume 1.0 as 0.7, and one just past 16 hears
        // nothing.
        assertEquals(0.7f, SignalRules.reachVolume(1.0f, 8, 16), 1e-6);
        assertEquals(0f, SignalRules.reachVolume(1.0f, 16.01, 16));
    }

    @Test
    void eachStrikeNeedsItsOwnTellEarlyEnoughAtThatPlace() {
        // At p the tell at 0 and the bite at 40 are 40 ticks apart and pass. At q the gap of 39
        // ticks fails, so 40 is the shortest gap this case accepts.
        List<String> faults = TellOrder.violations(List.of(
                new TellOrder.Fired(0, "eater.bite.tell", "p"),
                new TellOrder.Fired(40, "eater.bite", "p"),
                new TellOrder.Fired(50, "eater.breach", "p"),          // the one tell is used up
                new TellOrder.Fired(60, "eater.bite.tell", "q"),
                new TellOrder.Fired(99, "eater.bite", "q")));           // 39 ticks: too soon
        // Only the breach and q's bite are reported, in the order they fired.
        assertEquals(2, faults.size());
        assertTrue(faults.get(0).startsWith("eater.breach at p on tick 50"));
        assertTrue(faults.get(1).startsWith("eater.bite at q on tick 99"));
    }

    @Test
    void waypointSyncMovesStayingViewersRemovesGoneOnesAndRefusesAViewerAtTheCap() {
        // The same waypoint id always yields the same UUID, and the kind is the text before the
        // slash.
        assertEquals(WaypointRules.uuid("portal/north"), WaypointRules.uuid("portal/north"));
        assertEquals("portal", WaypointRules.kind("portal/north"));
        UUID stays = UUID.randomUUID(), left = UUID.randomUUID(), arrives = UUID.randomUUID(), full = UUID.randomUUID();
        // The plan takes the old viewer set, the new one and each viewer's waypoint count. The
        // staying viewer gets MOVE even with 99, the departed one REMOVE, a newcomer at
        // MAX_PER_VIEWER - 1 ADD, and one already at MAX_PER_VIEWER REFUSE.
        assertEquals(Map.of(stays, WaypointRules.Op.MOVE, left, WaypointRules.Op.REMOVE,
                        arrives, WaypointRules.Op.ADD, full, WaypointRules.Op.REFUSE),
                WaypointRules.plan(Set.of(stays, left), Set.of(stays, arrives, full),
                        Map.of(stays, 99, arrives, WaypointRules.MAX_PER_VIEWER - 1, full, WaypointRules.MAX_PER_VIEWER)));
    }
}
