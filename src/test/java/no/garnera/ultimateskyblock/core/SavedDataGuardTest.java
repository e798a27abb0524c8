/*
 * Checks what happens when the upgrades record on disk is damaged. Each test builds a world in its
 * own temporary directory, writes the record through UpgradeState, and reads the files directly.
 * The first test snapshots a good copy, saves a newer record, tears the live file, and expects a
 * restart to load the snapshot. The second starts from garbage with no good copy, so the file must
 * be moved aside and flagged, with nothing written in its place. The third expects that
 * snapshotting a corrupt file leaves no copy behind.
 */
package no.garnera.ultimateskyblock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the save guard: a damaged saved-data file is set aside and its last good copy put back. */
class SavedDataGuardTest {

    /**
     * JUnit gives each test a fresh empty directory, which serves as the world root for every
     * server built here.
     */
    @TempDir
    Path world;

    /**
     * This is the path the assertions expect the record to use, so it must match the save layout
     * or every file check looks in the wrong place.
     */
    private Path file() {
        return world.resolve("data").resolve("ultimateskyblock").resolve("upgrades.dat");
    }

    /**
     * Saves the overworld's data storage and waits for it, so the file is on disk before the next
     * step inspects or overwrites it.
     */
    private static void save(MinecraftServer server) {
        server.overworld().getDataStorage().saveAndJoin();
    }

    @Test
    void damagedFileIsRestoredFromItsLastGoodCopy() throws IOException {
        MinecraftServer first = new MinecraftServer(world);
        UpgradeState.get(first).markDone("a");
        save(first);
        // The good copy is taken after only "a" is done, so it never holds "b". That is why the
        // restart below expects just "a".
        assertEquals(1, SavedDataGuard.snapshotAll(SavedDataGuard.dir(first)));
        UpgradeState.get(first).markDone("b");
        save(first);
        Files.write(file(), new byte[] {0x1f, (byte) 0x8b, 1, 2, 3});   // a torn gzip

        // A new server over the same directory has to load the torn file, which is the point where
        // the guard must step in.
        MinecraftServer next = new MinecraftServer(world);
        assertEquals(Set.of("a"), UpgradeState.get(next).doneIds());
        List<SavedDataGuard.Event> events = SavedDataGuard.events(next);
        assertEquals(1, events.size());
        assertEquals(SavedDataGuard.Outcome.RESTORED, events.getFirst().outcome());
        // The event names the aside file relative to the record's folder, so it is resolved as a
        // sibling.
        assertTrue(Files.exists(file().resolveSibling(events.getFirst().aside())));
    }

    @Test
    void damagedFileWithoutAGoodCopyIsKeptAsideAndNothingIsWrittenInItsPlace() throws IOException {
        // No good copy is made in this test, so there is nothing to restore.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "garbage");
        MinecraftServer server = new MinecraftServer(world);

        UpgradeState.get(server).markDone("x");
        save(server);

        assertEquals(SavedDataGuard.Outcome.UNRECOVERED, SavedDataGuard.events(server).getFirst().outcome());
        assertTrue(SavedDataGuard.damaged(server, UpgradeState.TYPE));
        // The live file is still absent after the save, so the new "x" was not written over the
        // damaged data.
        assertFalse(Files.exists(file()));
        String aside = SavedDataGuard.events(server).getFirst().aside();
        assertEquals("garbage", Files.readString(file().resolveSibling(aside)));
    }

    @Test
    void aCorruptFileNeverReplacesTheGoodCopy() throws IOException {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "garbage");
        // A false return means the file was refused. Neither the .good copy nor its .good.tmp
        // scratch file may be left behind.
        assertFalse(SavedDataGuard.snapshot(file()));
        assertFalse(Files.exists(file().resolveSibling("upgrades.dat.good")));
        assertFalse(Files.exists(file().resolveSibling("upgrades.dat.good.tmp")));
    }
}
