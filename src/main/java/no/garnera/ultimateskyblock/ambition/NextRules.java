package no.garnera.ultimateskyblock.ambition;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// The rules chosen for the next run, kept in a file until that run takes them.
/// One file holds the pick; the series tag tells which series it belongs to.
public final class NextRules {
    public static final String FILE = "next_rules.json";

    public record Chosen(String series, List<String> ids, String biome) {}

    private NextRules() {}

    /// Empty ids means no pick; any leftover file is removed.
    public static void write(Path dir, String series, List<String> ids, String biome) throws IOException {
        if (ids.isEmpty()) {
            // Clearing here keeps an older pick from a previous choice being taken by the next
            // run.
            Files.deleteIfExists(dir.resolve(FILE));
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("series", series);
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        json.add("ids", array);
        json.addProperty("biome", biome);
        Files.createDirectories(dir);
        // The trailing newline ends the file; peek parses it away, so readers never see it.
        Files.writeString(dir.resolve(FILE), json + "\n", StandardCharsets.UTF_8);
    }

    /// Read and clear when it belongs to the expected series, else null.
    public static @Nullable Chosen take(Path dir, String series) {
        Chosen chosen = peek(dir, series);
        if (chosen != null) {
            try {
                // A failed delete is swallowed, so the same pick can be taken again on a later
                // call.
                Files.deleteIfExists(dir.resolve(FILE));
            } catch (IOException ignored) {}
        }
        return chosen;
    }

    /// Same gate as take, but the file is left untouched. Unreadable or malformed files read as null.
    public static @Nullable Chosen peek(Path dir, String series) {
        Path file = dir.resolve(FILE);
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file left by another series is ignored but kept, so that series can still take it.
            if (!json.get("series").getAsString().equals(series)) return null;
            List<String> ids = new ArrayList<>();
            json.getAsJsonArray("ids").forEach(element -> ids.add(element.getAsString()));
            // The list is copied so callers cannot change it; a file without a biome reads as an
            // empty biome.
            return new Chosen(series, List.copyOf(ids),
                    json.has("biome") ? json.get("biome").getAsString() : "");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
