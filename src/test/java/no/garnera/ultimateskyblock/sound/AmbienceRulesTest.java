/*
 * Feeds hand-built facts into AmbienceRules.choose and checks the resulting Choice, and for some
 * cases passes that Choice on to spot to get the one-off sound. No server is started; every input
 * is a literal.
 */
package no.garnera.ultimateskyblock.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Guards the ambience choice: the place by priority, the layer, and when the void groan may sound. */
class AmbienceRulesTest {

    /**
     * Leaves only the eight named inputs free; every other slot of Facts is fixed, with the second
     * as true, the string as empty and the last number as 0.
     */
    private static AmbienceRules.Facts facts(boolean overworld, boolean night, boolean redMoon, boolean voidBelow,
                                             int depthBand, boolean eaterAlive, boolean eaterNight, boolean eaterFight) {
        return new AmbienceRules.Facts(overworld, true, night, false, false, false, false, false, redMoon, false,
                voidBelow, false, depthBand, false, "", eaterAlive, false, eaterNight, eaterFight, 0);
    }

    @Test
    void theRedMoonHowlsAndTheFightSilencesTheLayer() {
        AmbienceRules.Choice moon = AmbienceRules.choose(facts(true, true, true, true, 0, false, false, false));
        assertEquals("ambience.red_moon", moon.place());                    // outranks the void below
        assertEquals("ambience.red_moon_howl", AmbienceRules.spot(moon));
        AmbienceRules.Choice fight = AmbienceRules.choose(facts(true, true, true, true, 3, true, false, true));
        // With the eater fight on and depth band 3, the abyss string lands in the first slot, the
        // one place() returns, while the other two strings are empty and the flag false.
        assertEquals(new AmbienceRules.Choice("ambience.depth.abyss", "", "", false), fight);
    }

    @Test
    void theGroanComesWithAnyDepthLayerUntilTheEatersNight() {
        AmbienceRules.Choice nether = AmbienceRules.choose(facts(false, false, false, false, 2, true, false, false));
        // Outside the overworld with band 2, the place slot is empty and the deep layer fills the
        // second slot.
        assertEquals(new AmbienceRules.Choice("", "ambience.depth.deep", "", false), nether);
        // The groan still comes although voidBelow is false, because a depth layer is chosen and
        // the eater's night is not set.
        assertEquals("ambience.void_groan", AmbienceRules.spot(nether));
        AmbienceRules.Choice retired = AmbienceRules.choose(facts(true, true, false, true, 0, true, true, false));
        assertEquals("ambience.void_below", retired.place());
        // With the eater's night set, the void-below place is still chosen but spot returns an
        // empty string.
        assertEquals("", AmbienceRules.spot(retired));
    }
}
