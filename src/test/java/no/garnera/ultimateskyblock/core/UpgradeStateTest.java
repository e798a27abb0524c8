/*
 * Tests how UpgradeState is saved and how its schema gate works. The first test checks that a bare
 * lookup saves nothing, that failures are counted per id, that a success clears them, and that all
 * of this survives a new server over the same directory. The second decodes JSON through the codec
 * directly. It checks that a missing schema reads as the current one and that a higher schema
 * makes the record ignore every change.
 */
package no.garnera.ultimateskyblock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import com.google.gson.JsonParser;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the upgrade record saved beside the world: what ran, what failed, and newer files left alone. */
class UpgradeStateTest {

    @TempDir
    Path world;

    @Test
    void recordIsStoredOnlyOnceChangedAndReadsBackAfterARestart() {
        MinecraftServer first = new MinecraftServer(world);
        // Expected location of the record on disk; both existence checks rely on it.
        Path file = world.resolve("data").resolve("ultimateskyblock").resolve("upgrades.dat");
        UpgradeState.get(first);
        first.overworld().getDataStorage().saveAndJoin();
        assertFalse(Files.exists(file));                        // a lookup alone writes nothing

        UpgradeState state = UpgradeState.get(first);
        state.markFail("b");
        // Two failures on "b" must read back as 2, so repeated failures add up rather than
        // collapse into one.
        state.markFail("b");
        state.markFail("a");
        state.markDone("a");                                    // success clears the failure count
        first.overworld().getDataStorage().saveAndJoin();
        assertTrue(Files.exists(file));

        // A fresh server forces a load from disk instead of reusing the in-memory instance.
        UpgradeState read = UpgradeState.get(new MinecraftServer(world));
        assertEquals(Set.of("a"), read.doneIds());
        assertEquals(2, read.fails("b"));
        assertEquals(0, read.fails("a"));
        assertEquals(UpgradeState.SCHEMA, read.schema());
    }

    @Test
    void missingSchemaReadsAsCurrentAndANewerOneIsReadOnly() {
        // Parsing through JsonOps skips the file, so only the codec's defaults and schema handling
        // are tested.
        UpgradeState old = UpgradeState.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"done\": [\"x\"]}")).getOrThrow();
        assertEquals(UpgradeState.SCHEMA, old.schema());
        assertFalse(old.readOnly());

        UpgradeState newer = UpgradeState.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"done\": [\"x\"], \"schema\": 2}")).getOrThrow();
        assertTrue(newer.readOnly());
        // Both calls on a read-only record must leave the done set and the fail counts as they
        // were decoded.
        newer.markDone("y");
        newer.markFail("z");
        assertEquals(Set.of("x"), newer.doneIds());
        assertEquals(0, newer.fails("z"));
    }
}
