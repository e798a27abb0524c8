package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A letter used in the hand opens in the book screen, a page at a time. */
class BookStartTest {
    @TempDir
    Path dir;

    @Test
    void aLetterReadInHandTurnsToItsSecondPage() throws Exception {
        // Tamsin docks at once and brings her letter as a parcel.
        Files.createDirectories(dir.resolve("run/config"));
        // A first visit at tick 1 lets the trader dock well inside the 30-tick sprint.
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"),
                "{\"configVersion\": " + SkyblockConfig.VERSION + ", \"traderFirstVisitTick\": 1}");
        String out = Launch.run(dir, "/give ultimateskyblock:hitching_post\n@use 9 63 8 up\n/tick sprint 30\n"
                + "/skyblock parcel chronicle/tamsin\n@slot 0\n@use\n@click book.page_button.next\n");
        // Each search starts from the previous match, so page 1 must come after the screen opens
        // and page 2 after page 1. A -1 fails the checks.
        int opened = out.indexOf("[screen] book.view.title");
        int first = out.indexOf("[screen]   Tamsin, page 1.", opened);
        assertTrue(opened >= 0 && first > opened, out);
        assertTrue(out.indexOf("[screen]   Tamsin, page 2.", first) > first, out);
    }
}
