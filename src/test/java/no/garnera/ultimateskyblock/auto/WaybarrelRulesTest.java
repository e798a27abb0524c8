package no.garnera.ultimateskyblock.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import no.garnera.ultimateskyblock.auto.WaybarrelRules.Bind;
import no.garnera.ultimateskyblock.auto.WaybarrelRules.Stack;

import org.junit.jupiter.api.Test;

/** Guards the waybarrel: which bindings are allowed and how a load is piled onto its home. */
class WaybarrelRulesTest {

    @Test
    void bindingChecksDimensionThenHomeThenTheLinkLimit() {
        // The dimension is checked first: 9 links against a limit of 3 still reports
        // OTHER_DIMENSION.
        assertEquals(Bind.OTHER_DIMENSION, WaybarrelRules.bind(false, false, 9, 3, false));
        assertEquals(Bind.NO_HOME, WaybarrelRules.bind(true, false, 9, 3, false));
        // 3 links at a limit of 3 is full, so a new binding is refused.
        assertEquals(Bind.LIMIT, WaybarrelRules.bind(true, true, 3, 3, false));
        assertEquals(Bind.OK, WaybarrelRules.bind(true, true, 3, 3, true));   // a rebind adds no link
        assertEquals(Bind.OK, WaybarrelRules.bind(true, true, 2, 3, false));
    }

    @Test
    void shipmentTopsUpThenOpensSlotsAndLeavesTheRest() {
        WaybarrelRules.Shipment s = WaybarrelRules.ship(
                List.of(new Stack("stone", 100, 64), new Stack("dirt", 10, 64)),
                List.of(new Stack("stone", 60, 64)), 2);
        // Stone tops 60 up to 64 (4 used), then opens the second and last slot with 64, leaving 32
        // of the 100.
        assertEquals(List.of(new Stack("stone", 64, 64), new Stack("stone", 64, 64)), s.home());
        // Dirt finds no free slot, so all 10 stay in the load.
        assertEquals(List.of(new Stack("stone", 32, 64), new Stack("dirt", 10, 64)), s.load());   // what will not fit stays in the load
    }
}
