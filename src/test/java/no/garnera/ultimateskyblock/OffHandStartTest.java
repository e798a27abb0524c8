package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The off hand as a player fills it: the swap-hands key moves the held spinner there, and the next cast reads it. */
class OffHandStartTest {
    @TempDir
    Path dir;

    @Test
    void aSpinnerSwappedIntoTheOffHandLightsTheCast() throws Exception {
        // The player stands at 9 64 9 on the island; the line is cast out over the void to the east.
        String out = Launch.run(dir, "/give minecraft:fishing_rod\n/give ultimateskyblock:spinner\n@look 30 60 9\n"
                + "@use\n/tick sprint 30\n@use\n@slot 1\n@key f\n@slot 0\n@use\n/tick sprint 30\n");
        // Slot 40 is the off hand in the player inventory's numbering.
        int swapped = out.indexOf("[inventory] slot 40: 1 Spinner");
        assertTrue(swapped >= 0, out);
        // Only the cast with the spinner in the off hand outlines the bobber (in the spinner's colour).
        String glow = "ultimateskyblock:glow GlowPayload[ids=";
        // With limit -1 the split keeps a trailing empty piece, so pieces minus one counts every
        // glow, including one at the very end.
        assertEquals(1, out.split(java.util.regex.Pattern.quote(glow), -1).length - 1, out);
        // The one glow must come after the swap, so the cast before it, with the spinner still in
        // the main hand, lit nothing.
        assertTrue(out.indexOf(glow) > swapped && out.contains("colour=10285804, ticks=120]"), out);
    }
}
