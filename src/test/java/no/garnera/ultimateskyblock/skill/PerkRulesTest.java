package no.garnera.ultimateskyblock.skill;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Guards when perk tiers open, which may be picked or rechosen, and how many wait for a pick. */
class PerkRulesTest {

    /**
     * Three tier levels plus the Oath at 12. The unset third tier becomes MAX_VALUE, so no level
     * opens it.
     */
    private static final int[] LEVELS = PerkRules.tierLevels(new int[] {3, 6}, 12);

    @Test
    void unsetTiersStayShutAndTheOathOpensAtItsOwnLevel() {
        assertArrayEquals(new int[] {3, 6, Integer.MAX_VALUE, 12}, LEVELS);
        // At level 11 only the tiers at 3 and 6 are open.
        assertEquals(2, PerkRules.open(11, LEVELS));
        // Even one below MAX_VALUE, the unset tier stays shut: 3, 6 and the Oath's 12 are open.
        assertEquals(3, PerkRules.open(Integer.MAX_VALUE - 1, LEVELS));
    }

    @Test
    void aTierMayBePickedOnceOpenAndEmptyOrWhenFree() {
        int[] picked = {1, 0, 0, 0};
        assertFalse(PerkRules.mayPick(6, 0, picked, LEVELS, false));   // already picked
        assertTrue(PerkRules.mayPick(6, 0, picked, LEVELS, true));     // a free change
        assertTrue(PerkRules.mayPick(6, 1, picked, LEVELS, false));
        assertFalse(PerkRules.mayPick(5, 1, picked, LEVELS, false));   // not open yet
        assertFalse(PerkRules.mayPick(99, 4, picked, LEVELS, false));  // no such tier
        assertEquals(2, PerkRules.pending(12, picked, LEVELS));        // tier 1 and the Oath
        // Rechoosing needs a tier that already holds a pick.
        assertTrue(PerkRules.mayRechoose(0, picked));
        assertFalse(PerkRules.mayRechoose(1, picked));
    }
}
