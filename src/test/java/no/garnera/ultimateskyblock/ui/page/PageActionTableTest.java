/*
 * Tests PageActionTable.resolve, which takes a page token, an action index and the toggle ticks in
 * toggle order. It fills each $(name) slot in the chosen command with that toggle's on or off
 * text.
 */
package no.garnera.ultimateskyblock.ui.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Guards page clicks: toggles fill their slots, and stale tokens or out-of-range actions miss. */
class PageActionTableTest {

    private static final PageActionTable TABLE = new PageActionTable(7,
            List.of("skyblock home set", "skyblock go $(far) $(far) $(loud)"),
            List.of(new PageBlock.Toggle("far", Component.literal("Far"), false, "yes", "no"),
                    new PageBlock.Toggle("loud", Component.literal("Loud"), true, "on", "off")));

    @Test
    void togglesFillEverySlotAndMissingTicksReadTheInitialState() {
        // Only one tick is given, so "far" reads true and fills both its slots with "yes". "loud"
        // falls back to its initial true and reads "on".
        assertEquals(Optional.of("skyblock go yes yes on"), TABLE.resolve(7, 1, List.of(true)));
        assertEquals(Optional.of("skyblock go no no off"), TABLE.resolve(7, 1, List.of(false, false)));
        assertEquals(Optional.of("skyblock home set"), TABLE.resolve(7, 0, List.of()));
    }

    @Test
    void aStaleTokenOrAnActionOutOfRangeMisses() {
        assertEquals(Optional.empty(), TABLE.resolve(6, 0, List.of()));
        assertEquals(Optional.empty(), TABLE.resolve(7, -1, List.of()));   // disabled buttons send -1
        // Index 2 is past the table's two commands.
        assertEquals(Optional.empty(), TABLE.resolve(7, 2, List.of()));
    }
}
