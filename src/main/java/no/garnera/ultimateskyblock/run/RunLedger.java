/*
 * Keeps per-run numeric facts in a JSON tree shaped as schema plus series, then run number, then
 * fact key and value. Nothing is cached beyond the path: each query and each put reloads the whole
 * file through load. put changes that tree in memory and hands it to write, which replaces the
 * file through a temporary sibling. A file that cannot be read or parsed is moved aside and
 * treated as empty, so the next put starts a new ledger.
 */
package no.garnera.ultimateskyblock.run;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * Per-run numeric facts, kept by series and run number in {@code ultimateskyblock/run_ledger.json}
 * under the game directory. Unreadable files are set aside and replaced by an empty ledger.
 */
public final class RunLedger {

    /**
     * Written into every empty ledger; put keeps the larger of this and any stored schema.
     */
    public static final int SCHEMA = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    public RunLedger(Path file) {
        this.file = file;
    }

    /**
     * A new instance on each call; the static helpers share nothing but the path.
     */
    private static RunLedger standard() {
        return new RunLedger(FabricLoader.getInstance().getGameDir()
                .resolve("ultimateskyblock").resolve("run_ledger.json"));
    }

    /** The summed facts of a series in the standard ledger; a missing ledger reads as no facts. */
    public static Map<String, Long> defaultFacts(String series) {
        return standard().facts(series);
    }

    /**
     * Records one fact in the standard ledger. A failed write is logged rather than thrown.
     */
    public static void defaultPut(String series, int run, String key, long value) {
        try {
            standard().put(series, run, key, value);
        } catch (IOException | RuntimeException failure) {
            UltimateSkyblock.LOGGER.warn("Voidhome: could not write run_ledger.json ({} run {} {})",
                    series, run, key, failure);
        }
    }

    /** The series' facts summed over its runs. */
    public Map<String, Long> facts(String series) {
        // The TreeMap returns keys sorted, and merge adds one key's values across runs, e.g. run 1
        // with kills 3 and run 2 with kills 4 give kills 7.
        Map<String, Long> sum = new TreeMap<>();
        JsonObject runs = series(load(), series);
        for (Map.Entry<String, JsonElement> run : runs.entrySet()) {
            for (Map.Entry<String, JsonElement> fact : run.getValue().getAsJsonObject().entrySet()) {
                sum.merge(fact.getKey(), fact.getValue().getAsLong(), Long::sum);
            }
        }
        return sum;
    }

    public Map<String, Long> facts(String series, int run) {
        // Keeps the stored key order; an unrecorded run gives an empty map.
        Map<String, Long> out = new LinkedHashMap<>();
        JsonElement r = series(load(), series).get(Integer.toString(run));
        if (r != null) {
            r.getAsJsonObject().entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsLong()));
        }
        return out;
    }

    public void put(String series, int run, String key, long value) throws IOException {
        JsonObject root = load();
        // load always supplies an object here, so this is never null.
        JsonObject all = root.getAsJsonObject("series");
        JsonObject runs = all.has(series) ? all.getAsJsonObject(series) : new JsonObject();
        // For a new series this re-add is what attaches it to the tree; for an existing one it
        // changes nothing. The run object below follows the same pattern.
        all.add(series, runs);
        JsonObject facts = runs.has(Integer.toString(run)) ? runs.getAsJsonObject(Integer.toString(run)) : new JsonObject();
        runs.add(Integer.toString(run), facts);
        facts.addProperty(key, value);
        // A higher stored schema survives, e.g. a stored 2 stays 2, while an absent or
        // non-primitive one becomes 1.
        root.addProperty("schema", Math.max(SCHEMA, root.has("schema") && root.get("schema").isJsonPrimitive() ? root.get("schema").getAsInt() : 0));
        write(root);
    }

    private JsonObject series(JsonObject root, String series) {
        JsonObject all = root.getAsJsonObject("series");
        return all.has(series) ? all.getAsJsonObject(series) : new JsonObject();
    }

    private JsonObject load() {
        JsonObject empty = new JsonObject();
        empty.addProperty("schema", SCHEMA);
        empty.add("series", new JsonObject());
        // A missing file is not an error: nothing is moved and an empty tree is returned.
        if (!Files.isRegularFile(file)) {
            return empty;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Other members of the parsed root are kept; only a missing or non-object series is
            // replaced, so callers can always index into it.
            if (!root.has("series") || !root.get("series").isJsonObject()) {
                root.add("series", new JsonObject());
            }
            return root;
        } catch (IOException | RuntimeException e) {
            // Read errors, bad JSON and a non-object root all land here, and the old file is moved
            // away before any later write replaces it.
            setAside();
            return empty;
        }
    }

    /** Unreadable history is moved aside under a timestamped name rather than overwritten. */
    void setAside() {
        try {
            // The millisecond suffix keeps earlier set-aside files from being clobbered; a failed
            // move is ignored.
            Files.move(file, file.resolveSibling(file.getFileName() + ".unreadable." + System.currentTimeMillis()));
        } catch (IOException ignored) {
        }
    }

    void write(JsonObject root) throws IOException {
        Files.createDirectories(file.getParent());
        // Writing in full to the sibling first means the real file is swapped in only by the move;
        // plain replace is the fallback where atomic moves are unsupported.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
