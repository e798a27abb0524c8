package no.garnera.ultimateskyblock.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the music: the rotation's gap, place tracks and no-repeat, moment spacing, the held-moment queue, and the hush. */
class MusicRulesTest {

    /**
     * Only the second flag differs. With it set, the slot plays the drowned hall whatever the
     * roll.
     */
    private static final MusicRules.Facts DAY = new MusicRules.Facts(false, false, false, false, false);
    private static final MusicRules.Facts HALL = new MusicRules.Facts(false, true, false, false, false);

    /**
     * Ticks the memory once per step, so zero ticks leaves it untouched.
     */
    private static void advance(MusicMemory memory, int ticks) {
        for (int i = 0; i < ticks; i++) memory.tick();
    }

    @Test
    void aSongHoldsOffTheNextForTheWindowAndAPlaceTrackNeverFollowsItself() {
        MusicMemory memory = new MusicMemory();
        // Day pool (5) plus the any-time pool (2): roll 0.5 -> floor(0.75 * 7) = 5, the void wind.
        assertEquals(MusicRules.VOID_WIND, memory.slot(DAY, MusicRules.SHIPPED, 0.5));
        // One tick short of the window, any roll still yields nothing.
        advance(memory, MusicRules.WINDOW_TICKS - 1);
        assertEquals("", memory.slot(DAY, MusicRules.SHIPPED, 0.0));
        // This last tick closes the window that the void wind opened.
        memory.tick();
        assertEquals(MusicRules.DROWNED_HALL, memory.slot(HALL, MusicRules.SHIPPED, 0.9)); // the place beats the roll
        // A full window later the hall is still refused, because its own track was the last one
        // played.
        advance(memory, MusicRules.WINDOW_TICKS);
        assertEquals("", memory.slot(HALL, MusicRules.SHIPPED, 0.0));
        // A roll of exactly ISLAND_SHARE already falls in the silent share.
        assertEquals("", memory.slot(DAY, MusicRules.SHIPPED, MusicRules.ISLAND_SHARE)); // one in three plays nothing
        // The only shipped island track was just heard: nothing is left to pick.
        assertEquals("", MusicRules.islandTrack(false, List.of(MusicRules.ISLAND_DAY), MusicRules.ISLAND_DAY, 0.1));
    }

    @Test
    void momentsAreSpacedAndUnknownOnesRefused() {
        MusicMemory memory = new MusicMemory();
        // An island track id is not a moment, so it is refused even with no moment heard yet.
        assertFalse(memory.moment("music.island_day"));
        assertTrue(memory.moment(MusicRules.HOMECOMING));
        // One tick short of the spacing, so a second moment must wait.
        advance(memory, MusicRules.MOMENT_SPACING_TICKS - 1);
        assertFalse(memory.moment(MusicRules.BELOW));
        assertTrue(memory.queuedMoment(MusicRules.BELOW));   // a queued moment skips the spacing
        assertEquals("", memory.slot(DAY, MusicRules.SHIPPED, 0.0)); // and holds off the rotation
    }

    @Test
    void aFightHandsOutOnlyTheFinaleAndKeepsTheRestWaiting() {
        MomentQueue queue = new MomentQueue();
        queue.offer(MusicRules.HOMECOMING, 0);
        queue.offer(MusicRules.BELOW, 0);
        queue.offer(MusicRules.HOMECOMING, 500);                 // a duplicate keeps the first window
        // With the fourth argument set, only BELOW comes out and HOMECOMING stays queued.
        assertEquals(MusicRules.BELOW, queue.poll(100, false, false, true));
        assertEquals("", queue.poll(1000, false, false, true));   // held, and its window pushed to 1600
        assertEquals(MusicRules.HOMECOMING, queue.poll(1600, false, false));
        queue.offer(MusicRules.HOMECOMING, 0);
        assertEquals("", queue.poll(601, false, true));           // expired while blocked
        assertTrue(queue.isEmpty());
    }

    @Test
    void aHushJoinsAnOpenRequestAndTurnsBackDownWithoutAJump() {
        HushFade hush = new HushFade();
        hush.begin(5);
        for (int i = 0; i < 5; i++) hush.tick();
        assertEquals(0.5f, hush.factor());
        // Joining an open hush keeps the current level instead of restarting from full.
        hush.begin(100);                                           // holds 10..110 now
        for (int i = 0; i < 115; i++) hush.tick();                 // elapsed 120: 10 ticks into the fade up
        assertEquals(0.5f, hush.factor());
        hush.begin(0);                                             // continues down from 0.5
        assertEquals(0.5f, hush.factor());
        for (int i = 0; i < 5 + HushFade.UP; i++) hush.tick();
        assertEquals(1f, hush.factor());
        assertFalse(hush.active());
    }
}
