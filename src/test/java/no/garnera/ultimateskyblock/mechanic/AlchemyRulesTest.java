package no.garnera.ultimateskyblock.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the alchemy table: the shipped file gates processes, and a broken file opens every process but keeps the old rows. */
class AlchemyRulesTest {

    @TempDir
    Path world;

    @AfterEach
    void clear() {
        // The table lives in static state, so it is cleared after each test to keep it from
        // leaking into the next.
        AlchemyRules.resetForTests();
    }

    @Test
    void theShippedTableGatesProcessesAndABrokenReloadLetsEveryProcessThrough() {
        MinecraftServer server = new MinecraftServer(world);
        // This reset drops any table an earlier test loaded in this JVM.
        AlchemyRules.resetForTests();
        assertTrue(AlchemyRules.accepts("anything"));             // nothing loaded yet: nothing blocked

        AlchemyRules.load(server);
        assertTrue(AlchemyRules.accepts("breeze"));
        assertFalse(AlchemyRules.accepts("anything"));
        assertEquals(new AlchemyRules.Row("frost", "blaze", "breeze", ""), AlchemyRules.row("breeze")); // null element reads ""

        // The count is taken first, so the check below stays relative to errors that other tests
        // have already logged.
        int errors = AlchemyRules.errorsLogged();
        server.getResourceManager().put(Identifier.fromNamespaceAndPath("ultimateskyblock", "alchemy_rules.json"),
                "{\"processes\": {\"x\": {\"element\": \"a\"}}, \"rules\": []}");  // fields missing
        // The entry's fields are missing, so this reload fails and must log exactly one error.
        AlchemyRules.load(server);
        assertEquals(errors + 1, AlchemyRules.errorsLogged());
        // After a failed load, nothing is blocked, even though the old rows are still kept.
        assertTrue(AlchemyRules.accepts("anything"));
        assertTrue(AlchemyRules.has("breeze"));                   // the previous table is kept
        assertFalse(AlchemyRules.has("x"));
    }
}
