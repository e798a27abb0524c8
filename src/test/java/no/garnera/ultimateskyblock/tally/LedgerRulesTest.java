/*
 * Exercises the pure ledger book without a server. A shared helper fills a two-column book; the
 * tests then advance its tick clock, feed it times of day, save it to a Ledger and read that back
 * through the codec and NBT, and step an idle meter one second at a time.
 */
package no.garnera.ultimateskyblock.tally;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.NbtOps;

import no.garnera.ultimateskyblock.tally.LedgerRules.Book;

import org.junit.jupiter.api.Test;

/** Guards the tally's ledger: kind columns and the other column, the rolling hour, dawns, and saving. */
class LedgerRulesTest {

    private static Book tallied() {
        // The 2 is the number of kind columns; the first two kinds tallied, stone then dirt, take
        // them.
        Book book = new Book(2);
        for (int i = 0; i < 3; i++) book.add("minecraft:stone", true);
        book.add("minecraft:dirt", true);
        book.add("minecraft:sand", true);       // no third column: tallies as other
        book.add("minecraft:gravel", false);    // passed through, under no kind
        return book;
    }

    @Test
    void worksGoToTheirKindOrOtherAndTheHourRollsOff() {
        Book book = tallied();
        // hour() totals every tallied work, kind or other: 3 stone + 1 dirt + 1 sand = 5; the
        // gravel, added with false, is counted only as passed.
        assertEquals(5, book.hour());
        assertEquals(3, book.hour("minecraft:stone"));
        assertEquals(1, book.today(LedgerRules.OTHER));
        assertEquals(0, book.today("minecraft:sand"));
        assertEquals(1, book.passed());

        book.advance(LedgerRules.BUCKET_TICKS * 12);   // twelve closed buckets: still inside the hour
        assertEquals(5, book.hour());
        book.advance(LedgerRules.BUCKET_TICKS);        // the first bucket rotates out
        // After thirteen bucket lengths the total is 0, so the hour covers twelve closed buckets
        // besides the one being filled.
        assertEquals(0, book.hour());
        assertEquals(0, book.passedHour());
        // The best and run figures keep their peaks after the hour empties: best hour 5, best
        // stone 3.
        assertEquals(5, book.best());
        assertEquals(3, book.best("minecraft:stone"));
        assertEquals(3, book.run("minecraft:stone"));
    }

    @Test
    void aDawnClearsTodayButNotTheRun() {
        Book book = tallied();
        book.clock(1_000);      // the first clock only records the day
        book.clock(23_999);
        assertEquals(3, book.today("minecraft:stone"));
        // 24000 starts the next day after 1000, so today's counts clear; 23999 was still the same
        // day.
        book.clock(24_000);
        assertEquals(0, book.today("minecraft:stone"));
        assertEquals(3, book.run("minecraft:stone"));
    }

    @Test
    void savedLedgerStripsTheVanillaNamespaceAndFoldsIntoASmallerBook() {
        Book book = tallied();
        book.raiseWindow("order-1", 7);
        // An order id over twenty characters: its window reads back as 0 after the round trip.
        book.raiseWindow("an-order-id-over-20-chars", 9);
        Ledger saved = book.save();
        assertEquals(List.of("stone", "dirt"), saved.kinds());

        // Encoding to NBT and parsing back means the books below are built only from what the
        // codec keeps.
        Ledger read = Ledger.CODEC.parse(NbtOps.INSTANCE,
                Ledger.CODEC.encodeStart(NbtOps.INSTANCE, saved).getOrThrow()).getOrThrow();
        // Rebuilt with the same column count, the kind columns and the other column match the
        // original.
        Book same = Book.of(read, 2);
        assertEquals(3, same.hour("minecraft:stone"));
        assertEquals(1, same.today(LedgerRules.OTHER));
        assertEquals(7, same.bestWindow("order-1"));
        assertEquals(0, same.bestWindow("an-order-id-over-20-chars"));

        Book small = Book.of(read, 1);                  // dirt folds in with sand
        assertEquals(3, small.today("minecraft:stone"));
        // Other becomes 2: the original sand plus dirt's 1, while stone keeps its column.
        assertEquals(2, small.today(LedgerRules.OTHER));
        assertEquals(0, small.today("minecraft:dirt"));
        // Folding moves counts between columns without losing any, so the hour still totals 5.
        assertEquals(5, small.hour());
    }

    @Test
    void idleLineStarvesAfterTheGrace() {
        LedgerRules.Idle idle = new LedgerRules.Idle();
        // For seconds 1 to STARVED_GRACE_S - 1 an idle second returns 0 and the line is not yet
        // starved.
        for (int s = 1; s < LedgerRules.STARVED_GRACE_S; s++) assertEquals(0, idle.second(true));
        assertFalse(idle.starved());
        // The second that reaches the grace returns 200, the next one 20, and starved() turns
        // true.
        assertEquals(200, idle.second(true));
        assertEquals(20, idle.second(true));
        assertTrue(idle.starved());
        // A single busy second returns 0 and clears the starved state.
        assertEquals(0, idle.second(false));
        assertFalse(idle.starved());
    }
}
