/*
 * Three kinds of rule are checked here. NextRules stores a pick of rule ids and a string in
 * dir/NextRules.FILE, tied to one series id, and peek and take read it back. StepRules decides
 * whether an ambition step is done from an int array of goals and a Metrics view of the world.
 * WindowRules.closes decides from four numbers whether the window ends.
 */
package no.garnera.ultimateskyblock.ambition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the ambitions: the rules picked for the next run, step reading and order, and when the window closes. */
class NextRulesTest {

    @TempDir
    Path dir;

    /**
     * The pick is written for series s1 with two rule ids and "plains".
     */
    @Test
    void aPickIsTakenOnceAndOnlyByItsOwnSeries() throws Exception {
        NextRules.write(dir, "s1", List.of("dry", "lean"), "plains");
        // Another series gets null and leaves the file in place.
        assertNull(NextRules.take(dir, "s2"));
        assertTrue(Files.exists(dir.resolve(NextRules.FILE)));                 // kept for its own series
        // take returns the stored pick as a Chosen record and removes it, so the next take finds
        // nothing.
        assertEquals(new NextRules.Chosen("s1", List.of("dry", "lean"), "plains"), NextRules.take(dir, "s1"));
        assertNull(NextRules.take(dir, "s1"));

        NextRules.write(dir, "s1", List.of("dry"), "plains");
        // An empty list deletes the file instead of storing an empty pick.
        NextRules.write(dir, "s1", List.of(), "plains");                       // no pick clears the old one
        assertFalse(Files.exists(dir.resolve(NextRules.FILE)));
        // This JSON holds only the series and lacks the rest of a pick.
        Files.writeString(dir.resolve(NextRules.FILE), "{\"series\": \"s1\"}");
        assertNull(NextRules.peek(dir, "s1"));                                 // malformed reads as none
    }

    @Test
    void stepsReadTheirGoalAndTheFirstUndoneIsNext() {
        // The stub reports 8 distinct flowers and a solo_fish counter of 2, and zero or false for
        // everything else.
        StepRules.Metrics metrics = new StepRules.Metrics() {
            public int distinct(String set) { return set.equals("flowers") ? 8 : 0; }
            public long counter(String name) { return name.equals("solo_fish") ? 2 : 0; }
            public boolean seal(String id) { return false; }
            public boolean advancement(String id) { return false; }
            public int bestiaryKinds(int rank) { return 0; }
            public int worksHeld() { return 0; }
            public boolean baneAvenged() { return false; }
        };
        int[] counts = {4, 8, 16};
        // Step "f" has goal index 1, so its goal is counts[1] = 8; the stub reports 8 flowers,
        // which meets it.
        AmbitionData.Step flowers = new AmbitionData.Step("f", "distinct", "flowers", 1, null, "", 0);
        AmbitionData.Step more = new AmbitionData.Step("m", "distinct", "flowers", 2, "counter", "solo_fish", 2);
        assertTrue(StepRules.done(flowers, counts, metrics, false));
        // Step "m" has goal index 2, so its goal is counts[2] = 16, and the stub's 8 falls short;
        // with the fourth argument false, its alternative is not consulted.
        assertFalse(StepRules.done(more, counts, metrics, false));
        // With true, the step's alternative applies: counter solo_fish needs 2, and the stub
        // reports 2.
        assertTrue(StepRules.done(more, counts, metrics, true));              // the solo alternative
        // A goal index of -1 needs 1, as a seal step does.
        assertEquals(1, StepRules.need(new AmbitionData.Step("s", "seal", "wither", -1, null, "", 0), counts));
        // Index 3 on a three-entry array is not clamped; it throws.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> StepRules.need(new AmbitionData.Step("x", "counter", "c", 3, null, "", 0), counts));

        AmbitionData.Ambition garden = new AmbitionData.Ambition("garden", List.of(flowers, more));
        // Done entries are keyed "ambition:step", so "other:m" does not count for garden; index 1
        // is the first step not done.
        assertEquals(1, StepRules.nextUndone(garden, Set.of("garden:f", "other:m")));
        // When every step is done, the result is -1.
        assertEquals(-1, StepRules.nextUndone(garden, Set.of("garden:f", "garden:m")));
    }

    @Test
    void windowClosesOnTimeAndTheBookTierWhenOneIsSet() {
        // Time 12000 has reached 12000, and with a last argument of 0 no tier is required, so the
        // window closes.
        assertTrue(WindowRules.closes(12_000, 12_000, 0, 0));
        // At 11999 the time is not yet up, so the window stays open even with 9 in the third
        // position.
        assertFalse(WindowRules.closes(11_999, 12_000, 9, 0));
        // The time is up, but 1 is below the required 2, so the window stays open.
        assertFalse(WindowRules.closes(12_000, 12_000, 1, 2));
        assertTrue(WindowRules.closes(12_000, 12_000, 2, 2));
    }
}
