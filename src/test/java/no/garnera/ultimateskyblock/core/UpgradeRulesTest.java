package no.garnera.ultimateskyblock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Guards which world upgrades run, and in what order. */
class UpgradeRulesTest {

    /**
     * Def fields as the sort reads them: id, section, order, then the version the step belongs to.
     */
    private static final UpgradeRules.Def LATE = new UpgradeRules.Def("late", "s", 2, "4.1.0");
    private static final UpgradeRules.Def T_FIRST = new UpgradeRules.Def("a", "t", 1, "4.2.0");
    private static final UpgradeRules.Def S_FIRST = new UpgradeRules.Def("c", "s", 1, "4.2.0");
    private static final UpgradeRules.Def OLD = new UpgradeRules.Def("old", "s", 0, "4.0.0");
    private static final UpgradeRules.Def DONE = new UpgradeRules.Def("done", "s", 0, "5.0");

    @Test
    void dueSkipsDoneAndOlderStepsAndSortsByOrderSectionId() {
        List<UpgradeRules.Def> defs = List.of(LATE, T_FIRST, S_FIRST, OLD, DONE);
        // With birth 4.0.5, OLD (4.0.0) predates the world and DONE's id is in the done set, so
        // neither runs. The rest sort by order 1, 1, 2, and the tie breaks on section, "s" before
        // "t".
        assertEquals(List.of(S_FIRST, T_FIRST, LATE), UpgradeRules.due(defs, Set.of("done"), "4.0.5"));
        // An empty birth version is before every numbered version: all not done are due.
        assertEquals(List.of(OLD, S_FIRST, T_FIRST, LATE), UpgradeRules.due(defs, Set.of("done"), ""));
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: as text, "10" would sort before "9".
        assertTrue(UpgradeRules.before("4.1.9", "4.1.10"));
        assertFalse(UpgradeRules.before("4.1.10", "4.1.9"));
        assertTrue(UpgradeRules.before("4.1", "4.1.0.1"));          // a missing part is 0
        assertFalse(UpgradeRules.before("4.1.0+mc", "4.1"));        // the suffix ends the parts
        assertFalse(UpgradeRules.before("4.1", "4.1.0+mc"));
        assertTrue(UpgradeRules.before("4.1.0-beta.9", "4.1.1"));   // nothing after the suffix counts
        // A part too large for an int does not throw; it reads as the same value as 2147483647.
        assertFalse(UpgradeRules.before("99999999999999999999", "2147483647")); // capped, equal
    }
}
