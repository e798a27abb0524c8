/*
 * Checks the pure drop arithmetic in DropRules with fixed numbers: the per-try chance, the kill
 * counts at which the running total of chances crosses a share or becomes sure, and which player
 * receives the drop. No server is started.
 */
package no.garnera.ultimateskyblock.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Guards a boss drop: the chance rising with misses to a sure ceiling, the walks over kills, and who gets it. */
class DropRulesTest {

    /**
     * Fixed ids keep list order and tie-breaks the same between runs.
     */
    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);
    private static final UUID KILLER = new UUID(0, 3);

    @Test
    void chanceRisesPerMissIsScaledByHeatAndIsSureAtTheCeiling() {
        // 0.05 + 0.02 × 3 misses = 0.11; with the flag true the factor 2.0 doubles it to 0.22, and
        // with the flag false the factor is ignored.
        assertEquals(0.22, DropRules.chance(0.05, 0.02, 0, 3, true, 2.0), 1e-9);
        assertEquals(0.11, DropRules.chance(0.05, 0.02, 0, 3, false, 2.0), 1e-9);
        assertEquals(1.0, DropRules.chance(0.05, 0.02, 5, 4, false, 1.0));   // the fifth try
        assertEquals(0.11, DropRules.chance(0.05, 0.02, 5, 3, false, 1.0), 1e-9); // one before it
        assertEquals(1.0, DropRules.chance(0.9, 0.5, 0, 1, false, 1.0));     // capped at 1
        assertTrue(DropRules.heatApplies(Drops.Rarity.RARE));
    }

    @Test
    void walksFindTheMedianAndTheSureKill() {
        // A flat 0.5 chance covers half the drops by the first kill and three quarters by the
        // second.
        assertEquals(1, DropRules.median(0.5, 0.0, 0));
        assertEquals(2, DropRules.quantile(0.5, 0.0, 0, 0.75));
        assertEquals(0, DropRules.median(0.0, 0.0, 0));                  // never within the walk
        assertEquals(49, DropRules.worst(0.05, 0.02, 0));                // 0.05 + 0.02 * 48 >= 1
        // A ceiling of 10 makes the tenth kill sure, although the rising chance alone would need
        // 49.
        assertEquals(10, DropRules.worst(0.05, 0.02, 10));
        assertEquals(10, DropRules.sureBy(0.05, 0.02, 10, -3, false, 1.0));
        assertEquals(0, DropRules.worst(0.0, 0.0, 0));
    }

    @Test
    void topDealerWinsAndTheKillerTakesTies() {
        // A and the killer tie at 5 and the killer wins; among tied dealers without the killer,
        // the earlier one in the list wins.
        assertEquals(KILLER, DropRules.topDealer(List.of(A, KILLER, B), List.of(5f, 5f, 3f), KILLER));
        assertEquals(A, DropRules.topDealer(List.of(A, B), List.of(5f, 5f), KILLER));
        assertEquals(KILLER, DropRules.topDealer(List.of(), List.of(), KILLER));
        assertTrue(DropRules.spare(Set.of(A), Set.of(A, B)));
        assertFalse(DropRules.spare(Set.of(A, B), Set.of(A)));
    }
}
