package no.garnera.ultimateskyblock.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import no.garnera.ultimateskyblock.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools' teaching as a player meets it: the first crafter and the first copper chest placed each send their hint. */
class ToolHintsStartTest {
    @TempDir
    Path dir;

    /**
     * Each 1300-tick sprint is longer than the 1200-tick spacing, so only a once-per-kind rule can
     * keep a second hint away. "10 63 9 up" places on the top face, at y 64.
     */
    @Test
    void aCrafterAndACopperChestPlacedFromTheHandEachSendTheirHintOnce() throws Exception {
        // The player stands at 9 64 9 on the island. Hints keep 1200 ticks apart (from the welcome and from each other),
        // and a log in the pack keeps the idle no-log nudge from taking a turn.
        String out = Launch.run(dir, "/give minecraft:crafter 2\n/give minecraft:oak_log\n@use 10 63 9 up\n/tick sprint 1300\n"
                + "@use 10 63 10 up\n/give minecraft:copper_chest 2\n@use 8 63 9 up\n/tick sprint 1300\n@use 8 63 10 up\n"
                + "/tick sprint 1300\n", "--server");
        // Each comes as a toast (its title "A crafter", "A copper chest").
        assertEquals(1, count(out, "title=translation{key='hint.ultimateskyblock.placed_crafter.title'"), out);
        assertEquals(1, count(out, "title=translation{key='hint.ultimateskyblock.placed_copper_chest.title'"), out);
        // The second of each was placed too (its slot emptied), and brought no second hint.
        assertTrue(out.substring(out.indexOf("> @use 10 63 10 up")).startsWith("> @use 10 63 10 up\n[inventory] slot 0: empty"), out);
        // An emptied slot 0 proves the second block was placed; the count above proves it sent no
        // hint.
        assertTrue(out.substring(out.indexOf("> @use 8 63 10 up")).startsWith("> @use 8 63 10 up\n[inventory] slot 0: empty"), out);
    }

    /**
     * Counts occurrences: splitting "xAyA" on A with limit -1 keeps the trailing empty piece,
     * giving 3 pieces, so 2 matches.
     */
    private static int count(String out, String line) {
        // Quoted because the key text holds regex characters such as { and '.
        return out.split(Pattern.quote(line), -1).length - 1;
    }
}
