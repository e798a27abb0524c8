package no.garnera.ultimateskyblock.pact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import no.garnera.ultimateskyblock.run.Glory;

import org.junit.jupiter.api.Test;

/** Guards the heat a sealed set adds up to and which circles earlier cleared Glories open. */
class PactHeatTest {

    @Test
    void heatFollowsCrewKeptWakeAndTheDawnPact() {
        ActivePacts set = ActivePacts.of(List.of(Pact.NO_SECOND_DAWN, Pact.HEAVY_SOULS, Pact.SILENT_GRAVES));
        assertEquals(6 + 0 + 1, set.heat(0, true));             // dawn sealed zeroes heavy souls
        assertEquals(0, set.heat(1, false));                    // alone, no kept wake: dawn and graves give nothing
        assertEquals(6, set.heat(1, true));
        // With two players and no kept wake, the set gives 7.
        assertEquals(7, set.heat(2, false));
        assertEquals(18, Pact.maxHeat());
        // Unknown ids are dropped, and ids that differ only in case collapse into one pact.
        assertEquals(ActivePacts.of(List.of(Pact.LEAN_VEINS)), ActivePacts.ofIds(List.of("LEAN_VEINS", "gone", "lean_veins")));
        // A space in place of the underscore does not match any pact.
        assertNull(Pact.byId("lean veins"));
    }

    @Test
    void circlesOpenByTheHottestClearedGlory() {
        // A glory that was not cleared opens nothing beyond circle 1, whatever its heat.
        assertEquals(1, PactUnlocks.openCircle(List.of(glory(9, false))));
        assertEquals(2, PactUnlocks.openCircle(List.of(glory(0, true), glory(9, false))));
        // The hottest cleared glory decides: heat 7 opens circle 3, while heat 0 already opens
        // circle 2.
        assertEquals(3, PactUnlocks.openCircle(List.of(glory(3, true), glory(7, true))));
    }

    private static Glory glory(int heat, boolean cleared) {
        return new Glory(heat, List.of(), cleared, false, "", false, List.of(), false);
    }
}
