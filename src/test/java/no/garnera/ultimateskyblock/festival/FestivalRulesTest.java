/*
 * Checks the festival rules as pure functions. It covers the calendar's kind and eve for a tick
 * time, including negative times. It covers the fair's variety score over the first nine items,
 * its tier and category lookup, and stamp room. It also covers how many kinds of light Lantern
 * Night counts. Finally, it covers the larder's seeded draw, which must keep input order, and its
 * sum of the best-paid entries.
 */
package no.garnera.ultimateskyblock.festival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Guards the festivals: which day holds which and its eve, the fair's variety score, Lantern Night's kinds and the larder. */
class FestivalRulesTest {

    @Test
    void calendarRunsAnEightDayCycleWithEvesFromDusk() {
        // Days are 24,000 ticks and the cycle is 8 days, so the kind follows the day number modulo
        // 8.
        assertEquals(FestivalCalendar.Kind.FAIR, FestivalCalendar.kind(96_000));          // day 4
        assertEquals(FestivalCalendar.Kind.LANTERN, FestivalCalendar.kind(8 * 24_000));    // day 8 wraps to 0
        // Negative times must round down. Rounding toward zero would put -1 in day 0, which holds
        // LANTERN.
        assertEquals(FestivalCalendar.Kind.NONE, FestivalCalendar.kind(-1));               // day -1 is phase 7
        assertEquals(FestivalCalendar.Kind.FAIR, FestivalCalendar.kind(-96_000));          // day -4 is phase 4
        // 84,000 is day 3 plus 12,000 ticks. One tick earlier gives NONE, so the eve begins
        // exactly 12,000 ticks into the day before.
        assertEquals(FestivalCalendar.Kind.FAIR, FestivalCalendar.eve(84_000));            // day 3 at dusk
        assertEquals(FestivalCalendar.Kind.NONE, FestivalCalendar.eve(83_999));
    }

    @Test
    void fairScoresVarietyOfTheFirstNineItems() {
        List<FairScoring.Item> items = new ArrayList<>(List.of(
                new FairScoring.Item("a", "crafted"), new FairScoring.Item("a", "crafted"),
                new FairScoring.Item("b", "kept"), new FairScoring.Item("c", "caught"),
                new FairScoring.Item("d", ""), new FairScoring.Item("e", ""), new FairScoring.Item("f", ""),
                new FairScoring.Item("g", ""), new FairScoring.Item("g", ""),
                new FairScoring.Item("z", "grown")));                      // the tenth is not scored
        // The first nine items hold seven distinct ids, a to g, and three non-empty categories:
        // crafted, kept and caught. The expected 5 x 3 + (7 - 3) comes to 19. The tenth item's
        // "grown" is never counted.
        assertEquals(5 * 3 + (7 - 3), FairScoring.score(items));
        // tier returns the index of the highest threshold reached. 19 passes 5 and 10 but not 20,
        // so it gives 1. Below the first threshold the result is -1.
        assertEquals(1, FairScoring.tier(19, new int[] {5, 10, 20}));
        assertEquals(-1, FairScoring.tier(4, new int[] {5, 10, 20}));
        // Given tags, "tended" is picked over "grown". With no tags, the true flag gives "kept",
        // but a tag still wins over the flag.
        assertEquals("tended", FairScoring.categoryOf(Set.of("grown", "tended"), false));
        assertEquals("kept", FairScoring.categoryOf(Set.of(), true));
        assertEquals("crafted", FairScoring.categoryOf(Set.of("crafted"), true));
        assertEquals(3, FairScoring.stampsThatFit(7, 5, 10));
        // At 12, already past 10, the answer is 0 rather than negative.
        assertEquals(0, FairScoring.stampsThatFit(12, 5, 10));
    }

    @Test
    void lanternNightCountsKindsOfLight() {
        // Eight ids count as only 4 kinds, so several of them must share a kind or not count at
        // all.
        assertEquals(4, LanternRules.kinds(List.of("minecraft:torch", "minecraft:wall_torch",
                "minecraft:red_candle", "minecraft:candle", "minecraft:candle_cake",
                "minecraft:redstone_torch", "minecraft:weathered_copper_lantern", "glowstone")));
    }

    @Test
    void larderKeepsAnOrderedDrawAndSumsTheBestPaid() {
        List<String> lines = List.of("a", "b", "c", "d", "e");
        List<String> kept = LarderRules.keep(lines, 3, 42L);
        assertEquals(3, kept.size());
        assertEquals(kept, lines.stream().filter(kept::contains).toList());   // original order
        // The same seed gives the same draw.
        assertEquals(kept, LarderRules.keep(lines, 3, 42L));
        // Asking for more than there are returns every line; asking for none returns an empty
        // list.
        assertEquals(lines, LarderRules.keep(lines, 9, 1L));
        assertEquals(List.of(), LarderRules.keep(lines, 0, 1L));
        // The pairs multiply out to 6, 10 and 4. The best two, 10 and 6, sum to the expected 16.
        assertEquals(10 + 6, LarderRules.mostPaid(List.of(new int[] {2, 3}, new int[] {1, 10}, new int[] {4, 1}), 2));
    }
}
