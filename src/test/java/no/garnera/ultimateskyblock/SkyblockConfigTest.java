/*
 * Tests drive SkyblockConfig.load against a config file kept in a temporary game directory. Each
 * test first points the loader at that directory, then writes or edits the JSON, loads it, and
 * checks both SkyblockConfig.get() and the file as it was left on disk. The config is static and
 * shared, so after each test the file is deleted and loaded again to bring the defaults back. The
 * three cases are a missing file followed by a hand-edited one, a version 18 file, and a file from
 * a newer version.
 */
package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the config file job: defaults written, edits read back and checked, old files migrated. */
class SkyblockConfigTest {

    /**
     * JUnit gives each test a fresh directory, and the test uses it as the game directory.
     */
    @TempDir
    Path game;

    private Path file() {
        // Every load reads and writes here: <game>/config/ultimateskyblock.json.
        return game.resolve("config").resolve("ultimateskyblock.json");
    }

    private JsonObject written() throws IOException {
        return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
    }

    @BeforeEach
    void pointAtTempGame() {
        // This runs before each test's first load, so every read and write in the test stays
        // inside the temporary folder.
        FabricLoader.getInstance().setGameDir(game);
    }

    @AfterEach
    void backToDefaults() throws IOException {
        Files.deleteIfExists(file());
        SkyblockConfig.load(); // a missing file puts the defaults back for the other tests
    }

    @Test
    void missingFileWritesDefaultsAndAnEditedFileIsReadCheckedAndWrittenBack() throws IOException {
        SkyblockConfig.load();
        JsonObject json = written();
        assertEquals(SkyblockConfig.VERSION, json.get("configVersion").getAsInt());
        assertEquals(12.0, json.get("anvilChipChance").getAsDouble());

        // Four kinds of bad edit are made at once: a value out of range, a null string, an array
        // that is too short, and a removed key; the integer 700 is a control that should survive.
        json.addProperty("anvilChipChance", 250.0);
        json.addProperty("skillSteepXpPerLevel", 700);
        json.add("presetPacts", null);
        json.add("reputationThresholds", JsonParser.parseString("[1]"));
        json.remove("hintsPerHour");
        Files.writeString(file(), json.toString());

        SkyblockConfig.load();
        SkyblockConfig cfg = SkyblockConfig.get();
        // The 250.0 written above comes back as 100.0, so the chance is clamped to the top of its
        // range.
        assertEquals(100.0, cfg.anvilChipChance);
        assertEquals(700, cfg.skillSteepXpPerLevel);
        assertEquals("", cfg.presetPacts);
        // Only the file's single entry, 1, is kept; the three missing positions are filled with
        // 60, 120 and 200.
        assertArrayEquals(new int[] {1, 60, 120, 200}, cfg.reputationThresholds);
        assertEquals(6, cfg.hintsPerHour);
        // The corrected values are saved again, so the file now holds 100.0 and the restored
        // hintsPerHour key.
        JsonObject back = written();
        assertEquals(100.0, back.get("anvilChipChance").getAsDouble());
        assertEquals(6, back.get("hintsPerHour").getAsInt());
    }

    @Test
    void version18FileIsBackedUpAndMigrated() throws IOException {
        Files.createDirectories(file().getParent());
        // The file says version 18 and holds one setting that migration carries and one that it
        // replaces.
        Files.writeString(file(), "{\"configVersion\": 18, \"roomsEnabled\": false, \"anvilChipChance\": 50.0}");

        SkyblockConfig.load();

        SkyblockConfig cfg = SkyblockConfig.get();
        assertFalse(cfg.roomsEnabled);                 // an operator's decision is carried
        assertEquals(12.0, cfg.anvilChipChance);       // everything else takes the new default
        // After migration the file is stamped with the current VERSION.
        assertEquals(SkyblockConfig.VERSION, written().get("configVersion").getAsInt());
        // The old text must survive beside the new file, named ultimateskyblock.v18.<digits>.bak.
        try (Stream<Path> files = Files.list(file().getParent())) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("ultimateskyblock\\.v18\\.\\d+\\.bak")));
        }
    }

    @Test
    void newerFileIsReadButNotWrittenBack() throws IOException {
        Files.createDirectories(file().getParent());
        // Version 99 is above the current one, and futureKey is a key this loader does not know.
        String text = "{\"configVersion\": 99, \"hintsPerHour\": 2, \"futureKey\": 1}";
        Files.writeString(file(), text);

        SkyblockConfig.load();

        // Known keys are still read from the newer file.
        assertEquals(2, SkyblockConfig.get().hintsPerHour);
        // The file is left exactly as written, so futureKey is kept for the newer version.
        assertEquals(text, Files.readString(file()));
    }
}
