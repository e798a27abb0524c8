package no.garnera.ultimateskyblock.lead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.place.Signals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped leads: a zombie's pity ingot is counted on the iron rung the iron ware shares. */
class LeadsTest {

    @TempDir
    Path world;

    @Test
    void aPityIngotIsRecordedOnItsRung() {
        MinecraftServer server = new MinecraftServer(world);
        Leads.register();                                            // as mod init does: book/leads.json at start
        server.startServer();
        Signals.load();
        Leads.record(server, "L-IRON-2", 32, null);                 // what ZombiePity and the seals record
        assertEquals(32, LeadState.get(server).supplied("iron"));
        assertTrue(LeadState.get(server).half("iron"));
    }
}
