package no.garnera.ultimateskyblock.run;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The next run's series and number, handed over as a small JSON file. Peeking leaves the file in
 * place; consuming deletes it.
 */
public record NextRun(String series, int run, long created) {

    public static final String FILE = "next_run.json";
    /**
     * Ten minutes, 600000 ms; an older signal is ignored.
     */
    public static final long STALE_AFTER_MS = 10L * 60L * 1000L;

    /** Reads the file; a stale, corrupt or incomplete file yields {@code null}. */
    private static @Nullable NextRun read(Path file, long now, boolean consumed) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing field makes get() return null and the chained call throw, which the catch
            // turns into null.
            NextRun fresh = new NextRun(json.get("series").getAsString(), json.get("run").getAsInt(),
                    json.get("created").getAsLong());
            // Only an age beyond the window counts as stale, so a created time later than now is
            // accepted. A run of zero or below, or a blank series, is also rejected.
            return now - fresh.created() <= STALE_AFTER_MS && fresh.run() > 0 && !fresh.series().isBlank() ? fresh : null;
        } catch (IOException | RuntimeException ignored) { // corrupt or tampered, skip
            return null;
        } finally {
            // This runs on every path, so consuming removes a stale, corrupt or incomplete file as
            // well as a good one.
            if (consumed) {
                try {
                    Files.deleteIfExists(file); // single-use, and a corrupt file must not linger
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Writes the next run's series and number, stamped with {@code now}. */
    public static void write(Path dir, String series, int run, long now) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("series", series);
        json.addProperty("run", run);
        json.addProperty("created", now);
        Files.createDirectories(dir);
        // Each write replaces the whole file, so only the latest signal survives.
        Files.writeString(dir.resolve(FILE), json + "\n", StandardCharsets.UTF_8);
    }

    /** The next-run signal, if one is written and fresh, without consuming it. */
    public static @Nullable NextRun peek(Path dir, long now) {
        return read(dir.resolve(FILE), now, false);
    }

    /** The next-run signal, if written and not stale; the file is deleted either way. */
    public static @Nullable NextRun consume(Path dir, long now) {
        return read(dir.resolve(FILE), now, true);
    }
}
