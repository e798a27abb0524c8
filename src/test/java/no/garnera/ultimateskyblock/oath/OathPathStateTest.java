/*
 * Checks OathPathState's per-player progress through its setters, a save, and a reload on a second
 * server over the same world directory. The first test traces what setPath clears (counters,
 * distinct sets, flags) and what it keeps (deeds, gifts, the changed mark). The second parses a
 * save marked schema 2 through CODEC. It shows the state reads the path, but each write tried
 * leaves it unchanged, and addDeed and give report false.
 */
package no.garnera.ultimateskyblock.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the saved path progress: what a new path resets, what survives a restart, and a newer save left untouched. */
class OathPathStateTest {

    @TempDir
    Path world;

    /**
     * A fixed UUID, so the second test can embed the same id in its JSON text.
     */
    private static final UUID ANN = UUID.fromString("00000000-0000-0000-0000-00000000000a");

    @Test
    void choosingAPathResetsItsCountersButKeepsDeedsGiftsAndTheChange() {
        MinecraftServer first = new MinecraftServer(world);
        OathPathState state = OathPathState.get(first);
        state.setPath(ANN, "warden");
        state.bump(ANN, "kills", 3);
        state.addDistinct(ANN, "biomes", "plains");
        state.setFlag(ANN, "lit");
        // addDeed reports whether the deed was new: true the first time, false for the duplicate.
        assertTrue(state.addDeed(ANN, "warden", "first"));
        assertFalse(state.addDeed(ANN, "warden", "first"));
        // give is true on the first gift of "horn" and false once it is recorded.
        assertTrue(state.give(ANN, "horn"));
        state.markChanged(ANN);
        // The new path clears kills, biomes and lit for this player, as the three checks below
        // show.
        state.setPath(ANN, "stalker");
        assertEquals(0, state.counter(ANN, "kills"));
        assertEquals(0, state.distinct(ANN, "biomes"));
        assertFalse(state.flag(ANN, "lit"));
        state.bump(ANN, "kills", 2);
        // saveAndJoin writes the stored data to the world directory, so the second server below
        // reads it back.
        first.overworld().getDataStorage().saveAndJoin();

        // A second server over the same temporary directory reads the saved state.
        OathPathState read = OathPathState.get(new MinecraftServer(world));
        assertEquals("stalker", read.path(ANN));
        assertTrue(read.changed(ANN));                                // a new path does not give the change back
        assertEquals(Set.of("first"), read.deeds(ANN, "warden"));
        assertEquals(2, read.counter(ANN, "kills"));
        // The gift survived the restart, so "horn" cannot be given twice.
        assertFalse(read.give(ANN, "horn"));
        // After forget, the same gift is accepted again.
        read.forget(ANN);
        assertTrue(read.give(ANN, "horn"));
    }

    @Test
    void aNewerSaveIsReadButNeverWritten() {
        // The save's schema is 2, which this state treats as newer than its own.
        OathPathState newer = OathPathState.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"schema\": 2, \"players\": {\"" + ANN + "\": {\"path\": \"warden\"}}}")).getOrThrow();
        assertEquals("warden", newer.path(ANN));
        newer.setPath(ANN, "stalker");
        newer.bump(ANN, "kills", 1);
        // Even a deed never recorded is refused, as is the gift below.
        assertFalse(newer.addDeed(ANN, "warden", "first"));
        assertFalse(newer.give(ANN, "horn"));
        assertEquals("warden", newer.path(ANN));
        assertEquals(0, newer.counter(ANN, "kills"));
    }
}
