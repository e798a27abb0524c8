/*
 * Saves the Eater's record and reads it back. One test updates it through the builder, saves,
 * reloads under a new server, and checks what loadedStage makes of the stored stage. The other
 * decodes a schema 2 record straight from JSON and checks that update leaves it as read.
 */
package no.garnera.ultimateskyblock.eater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the Eater's saved record: changes survive a restart, a fight reloads as answered, and a newer record is never changed. */
class EaterStateTest {

    @TempDir
    Path world;

    @Test
    void aChangedRecordReadsBackAndAFightWakesAsAnswered() {
        MinecraftServer first = new MinecraftServer(world);
        // The stored stage is FIGHT, yet loadedStage below must report it as ANSWERED.
        EaterState.get(first).update(b -> b.stage(Eater.Stage.FIGHT).heard(java.util.List.of("a", "b")));
        first.overworld().getDataStorage().saveAndJoin();

        // peek reads the record from disk through a fresh server.
        EaterData read = EaterState.peek(new MinecraftServer(world)).data();
        assertEquals(java.util.List.of("a", "b"), read.heard());
        assertEquals(Eater.Stage.ANSWERED, EaterData.loadedStage(read));
        // A stage name the enum does not know loads as UNHEARD.
        assertEquals(Eater.Stage.UNHEARD, EaterData.loadedStage(read.toBuilder().stage("LOST").build()));
    }

    @Test
    void aRecordFromANewerSchemaIsReadButNeverChanged() {
        EaterState newer = EaterState.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"schema\": 2, \"stage\": \"ANSWERED\"}")).getOrThrow();
        assertTrue(newer.data().newer());
        // The update is ignored, so both the stage and the schema stay as parsed.
        newer.update(b -> b.stage(Eater.Stage.GONE));
        assertEquals("ANSWERED", newer.data().stage());
        assertEquals(2, newer.data().schema());
    }
}
