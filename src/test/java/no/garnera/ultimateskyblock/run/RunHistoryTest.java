/*
 * Exercises RunHistory against a runs.json file in a temporary directory: runs are appended and
 * loaded back, undecodable entries and unparseable files are handled, and per-measure bests are
 * computed. Each test opens a fresh RunHistory on its own path, and reopening a second instance on
 * the same file shows that results come from disk rather than from memory.
 */
package no.garnera.ultimateskyblock.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the run history file: runs appended and read back whole, bad entries kept, bad files set aside. */
class RunHistoryTest {

    @TempDir
    Path dir;

    /**
     * Only the run number, days, tier and glory vary; every other field is fixed, so two runs
     * differ only where a test sets them.
     */
    private static RunStats run(int n, long days, int tier, Glory glory) {
        return new RunStats("s1", n, "world", 99L, 2, days, 72_000L, tier, 20, 400, 0, 1,
                RunStats.ALL_DEAD, 1000L, 2000L, glory, 21, true);
    }

    @Test
    void appendedRunsReadBackInOrderAndStoreFlat() throws IOException {
        // The ultimateskyblock directory does not exist yet, so this test also depends on append
        // creating it.
        Path file = dir.resolve("ultimateskyblock").resolve("runs.json");
        RunHistory history = new RunHistory(file);
        RunStats first = run(1, 10, 3, new Glory(4, List.of("frail"), true, false, "reach", true, List.of("x"), true));
        RunStats second = run(2, 12, 2, Glory.NONE);
        history.append(first);
        // append returns the whole history after the new run, oldest first.
        assertEquals(List.of(first, second), history.append(second));
        assertEquals(List.of(first, second), new RunHistory(file).load());

        // The stored layout is a top-level object whose "runs" array holds one object per run,
        // with the first appended run at index 0.
        JsonObject stored = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonArray("runs").get(0).getAsJsonObject();
        assertTrue(stored.get("hall_complete").getAsBoolean());   // the tail fields sit beside the rest
        assertEquals(21, stored.get("legacy_max").getAsInt());
        // Glory is stored as a nested object, and its "heat" holds the first Glory argument, 4.
        assertEquals(4, stored.getAsJsonObject("glory").get("heat").getAsInt());
    }

    @Test
    void undecodableEntriesAreSkippedOnReadButKeptOnAppend() throws IOException {
        Path file = dir.resolve("runs.json");
        // The first entry has no "series" and does not decode; the second has only series and run,
        // so every other field must fall back to a default.
        Files.writeString(file, "{\"schema\": 1, \"runs\": [{\"run\": 3}, {\"series\": \"old\", \"run\": 1}]}");
        List<RunStats> read = new RunHistory(file).load();
        assertEquals(1, read.size());
        assertEquals(RunStats.LEGACY_MAX_40, read.getFirst().legacyMax()); // absent fields take defaults
        assertEquals(Glory.NONE, read.getFirst().glory());

        new RunHistory(file).append(run(2, 1, 1, Glory.NONE));
        // Three entries means the undecodable one stayed in the file beside the old and the new
        // run, even though load dropped it.
        assertEquals(3, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("runs").size());
    }

    @Test
    void unreadableFileIsSetAsideAndReadsAsNoRuns() throws IOException {
        Path file = dir.resolve("runs.json");
        Files.writeString(file, "not json {");
        assertEquals(List.of(), new RunHistory(file).load());
        // The bad file is moved aside under a name starting with runs.json.unreadable. rather than
        // left in place.
        assertFalse(Files.exists(file));
        try (Stream<Path> files = Files.list(dir)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("runs.json.unreadable.")));
        }
    }

    @Test
    void bestsTakeTheMaxAndCountHeatOnlyFromClearedRuns() {
        // DAYS takes 12 and TIER takes 3 as plain maxima; heat 9 comes from a run whose third
        // Glory argument is false, so only the cleared run's 4 counts.
        Map<RunStats.Measure, Long> bests = RunHistory.bests(List.of(
                run(1, 10, 3, new Glory(9, List.of(), false, false)),
                run(2, 12, 2, new Glory(4, List.of(), true, false))));
        assertEquals(12L, bests.get(RunStats.Measure.DAYS));
        assertEquals(3L, bests.get(RunStats.Measure.TIER));
        assertEquals(4L, bests.get(RunStats.Measure.HEAT));
        // An empty history still maps every measure, here CODEX, to 0 rather than leaving it
        // absent.
        assertEquals(0L, RunHistory.bests(List.of()).get(RunStats.Measure.CODEX));
    }
}
