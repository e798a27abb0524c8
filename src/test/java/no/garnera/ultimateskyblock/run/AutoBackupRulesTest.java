/*
 * Checks the pure rules behind automatic backups with plain values and no server: the verdict the
 * timer reaches from its flags and counters, which automatic zips a rolling prune deletes, and
 * whether free disk space covers a size estimate. Each assertion calls a static method of
 * AutoBackupRules directly, so the tests share no state and can run in any order.
 */
package no.garnera.ultimateskyblock.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import no.garnera.ultimateskyblock.run.AutoBackupRules.Verdict;
import no.garnera.ultimateskyblock.run.AutoBackupRules.Zip;

import org.junit.jupiter.api.Test;

/** Guards the automatic backup: when the timer fires, and which zips the rolling prune removes. */
class AutoBackupRulesTest {

    @Test
    void timerRulesApplyInPriorityOrder() {
        // Each row changes one or two arguments from the row before, so a verdict only shows up
        // once every check ahead of it has passed; here the first argument alone being false gives
        // OFF.
        assertEquals(Verdict.OFF, AutoBackupRules.timer(false, false, true, true, 0, 10, 0, true));
        assertEquals(Verdict.NOT_SKYBLOCK, AutoBackupRules.timer(true, false, true, true, 0, 10, 0, true));
        // With the third and fourth arguments both true the verdict is STOPPING; the next row only
        // turns the fourth to false and gets BUSY.
        assertEquals(Verdict.STOPPING, AutoBackupRules.timer(true, true, true, true, 0, 10, 0, true));
        assertEquals(Verdict.BUSY, AutoBackupRules.timer(true, true, true, false, 0, 10, 0, true));
        // The fifth value 9 is below the sixth value 10, which gives NOT_YET; at 10 of 10 the next
        // row moves past that check.
        assertEquals(Verdict.NOT_YET, AutoBackupRules.timer(true, true, false, false, 9, 10, 0, true));
        assertEquals(Verdict.NOBODY_ONLINE, AutoBackupRules.timer(true, true, false, false, 10, 10, 0, true));
        // The seventh value going from 0 to 1 turns NOBODY_ONLINE into FIGHT, and the last flag
        // going false then lets the timer RUN.
        assertEquals(Verdict.FIGHT, AutoBackupRules.timer(true, true, false, false, 10, 10, 1, true));
        assertEquals(Verdict.RUN, AutoBackupRules.timer(true, true, false, false, 10, 10, 1, false));
    }

    @Test
    void pruneKeepsTheNewestAutomaticZipsByCountThenSize() {
        // The manual zip and the .part file never appear in any expected list, even though their
        // 999 bytes would break every size limit used below, so the prune leaves them out
        // entirely.
        List<Zip> zips = List.of(
                new Zip("auto-w-1.zip", 1, 10), new Zip("auto-w-3.zip", 3, 10), new Zip("auto-w-2.zip", 2, 10),
                new Zip("manual.zip", 0, 999), new Zip("auto-w-4.zip.part", 0, 999));
        // Keeping two by count out of three automatic zips of 10 bytes each removes only the
        // oldest, modification time 1; 30 bytes is well within 100.
        assertEquals(List.of("auto-w-1.zip"), AutoBackupRules.prune(zips, 2, 100));
        // Results come oldest first, time 1 and then time 2.
        assertEquals(List.of("auto-w-1.zip", "auto-w-2.zip"), AutoBackupRules.prune(zips, 0, 100)); // keeps one
        // Count 3 keeps all three, but the size limit of 15 fits only the newest 10 bytes; adding
        // the next one makes 20, so the two older zips go.
        assertEquals(List.of("auto-w-1.zip", "auto-w-2.zip"), AutoBackupRules.prune(zips, 3, 15));
        // A lone 500-byte zip stays even against a 1-byte limit, because the newest zip is never
        // pruned.
        assertEquals(List.of(), AutoBackupRules.prune(List.of(new Zip("auto-big.zip", 1, 500)), 5, 1));
        // Same modification time: the name decides, so the order stays stable.
        assertEquals(List.of("auto-a.zip"),
                AutoBackupRules.prune(List.of(new Zip("auto-a.zip", 5, 1), new Zip("auto-b.zip", 5, 1)), 1, 100));
    }

    @Test
    void freeSpaceNeedsTheEstimatePlus256MiB() {
        // A 1 GiB estimate needs 1073741824 + 268435456 = 1342177280 bytes free; exactly that
        // amount passes and one byte less fails, so the comparison includes equality.
        assertTrue(AutoBackupRules.roomFor((1L << 30) + (256L << 20), 1L << 30));
        assertFalse(AutoBackupRules.roomFor((1L << 30) + (256L << 20) - 1, 1L << 30));
    }
}
