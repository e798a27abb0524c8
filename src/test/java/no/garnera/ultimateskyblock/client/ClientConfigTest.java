/*
 * Points the Fabric game directory at a temporary folder, writes the client config file by hand,
 * and checks what ClientConfig.load makes of it, including what it writes back. The after-each
 * hook deletes the file and reloads so that later tests see defaults. The second test checks where
 * DurabilityPing draws the low-durability line on stacks with set damage.
 */
package no.garnera.ultimateskyblock.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the client's own rules: its config file read, fixed and written back (or left alone when unreadable), the chat filter, and the low-durability band. */
class ClientConfigTest {

    @TempDir
    Path game;

    /**
     * Creates the config folder on demand, so the path is usable before any file exists.
     */
    private Path file() throws IOException {
        Path dir = Files.createDirectories(game.resolve("config"));
        return dir.resolve("ultimateskyblock-client.json");
    }

    /**
     * Runs before every test so that ClientConfig reads and writes inside the temporary folder.
     */
    @BeforeEach
    void pointAtTempGame() {
        FabricLoader.getInstance().setGameDir(game);
    }

    @AfterEach
    void backToDefaults() throws IOException {
        Files.deleteIfExists(file());
        ClientConfig.load();
    }

    @Test
    void anOldFileIsFixedAndWrittenBackButAnUnreadableOneIsLeftAlone() throws IOException {
        // An old file: it has no clientVersion and an unknown hudMode value.
        Files.writeString(file(), "{\"chatMoments\": \"rare\", \"durabilityPing\": false, \"hudMode\": \"nope\"}");
        ClientConfig.load();
        ClientConfig cfg = ClientConfig.get();
        assertTrue(cfg.showsMoment("rare"));
        assertFalse(cfg.showsMoment("uncommon"));
        assertFalse(cfg.durabilityPing);
        assertFalse(cfg.hudOff());
        var back = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
        // The bad hudMode comes back as compact and the version as 2, so load rewrote the file.
        assertEquals("compact", back.get("hudMode").getAsString());
        assertEquals(2, back.get("clientVersion").getAsInt());

        Files.writeString(file(), "[1, 2]");
        ClientConfig.load();
        // A JSON array is not an object, and the file is left exactly as written.
        assertEquals("[1, 2]", Files.readString(file()));
        assertTrue(ClientConfig.get().showsMoment("uncommon"));      // an existing file keeps "all"
    }

    @Test
    void aPieceIsLowAtTenUsesLeftOrATenthOfItsMaximum() {
        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);      // 64 uses: low at 10 left
        // Damage of 54 out of 64 leaves 10 uses, which is low; 53 leaves 11, which is not.
        flint.setDamageValue(54);
        assertTrue(DurabilityPing.low(flint));
        flint.setDamageValue(53);
        assertFalse(DurabilityPing.low(flint));
        ItemStack mace = new ItemStack(Items.MACE);                  // 500 uses: low at 50 left
        mace.setDamageValue(450);
        assertTrue(DurabilityPing.low(mace));
        mace.setDamageValue(449);
        assertFalse(DurabilityPing.low(mace));
        // A stack with no durability is never low.
        assertFalse(DurabilityPing.low(new ItemStack(Items.DIAMOND)));
    }
}
