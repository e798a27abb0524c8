package no.garnera.ultimateskyblock.run;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * Every closed run, oldest first, kept in {@code ultimateskyblock/runs.json} under the game
 * directory. Unreadable files are set aside and replaced by an empty history.
 */
public final class RunHistory {

    /**
     * Written only into a file that has no schema yet; a schema already in the file is kept as
     * read.
     */
    public static final int SCHEMA = 1;

    private final Path file;
    /**
     * The same file seen as a ledger, for the file handling the two share: setting an unreadable
     * file aside and writing through a temp file.
     */
    private final RunLedger files;

    public RunHistory(Path file) {
        this.file = file;
        this.files = new RunLedger(file);
    }

    /** The recorded runs, oldest first; a missing or unreadable file reads as no runs. */
    public List<RunStats> load() {
        return decode(read());
    }

    /**
     * Relies on read having made "runs" an array, which it always does for the roots it returns.
     */
    private static List<RunStats> decode(JsonObject root) {
        List<RunStats> out = new ArrayList<>();
        for (JsonElement run : root.getAsJsonArray("runs")) {
            // A record that does not decode is skipped, so one bad entry does not hide the rest.
            RunStats.CODEC.parse(JsonOps.INSTANCE, run).result().ifPresent(out::add);
        }
        return out;
    }

    /**
     * Adds a run at the end and writes the file. Returns the whole history as written, this run
     * last.
     */
    public List<RunStats> append(RunStats stats) throws IOException {
        // Every append re-reads the file, so runs written by other calls since the last read are
        // kept, and entries this version cannot decode are written back as they were. Nothing is
        // merged: a run recorded twice stands twice, the later one last.
        JsonObject root = read();
        // An encoding failure throws here, before the write, so the file on disk is left as it
        // was.
        root.getAsJsonArray("runs").add(RunStats.CODEC.encodeStart(JsonOps.INSTANCE, stats).getOrThrow(IOException::new));
        if (!root.has("schema")) {
            root.addProperty("schema", SCHEMA);
        }
        files.write(root);
        // Decoded from the written root, so entries this version cannot decode are dropped from
        // the result just as load would drop them.
        return decode(root);
    }

    /** The best value of each measure over {@code runs}; 0 where no run has a positive value. */
    public static Map<RunStats.Measure, Long> bests(List<RunStats> runs) {
        // EnumMap, so every measure has an entry, even for an empty list, and keys come back in
        // Measure's declaration order.
        Map<RunStats.Measure, Long> bests = new EnumMap<>(RunStats.Measure.class);
        for (RunStats.Measure measure : RunStats.Measure.values()) {
            // RunStats.value already counts the heat of an uncleared run as 0.
            bests.put(measure, runs.stream().mapToLong(r -> r.value(measure)).max().orElse(0L));
        }
        return bests;
    }

    private JsonObject read() {
        // Built fresh on each call, since append adds to whatever root it gets back.
        JsonObject empty = new JsonObject();
        empty.addProperty("schema", SCHEMA);
        empty.add("runs", new JsonArray());
        // A missing file is not an error and is not set aside.
        if (!Files.isRegularFile(file)) {
            return empty;
        }
        try {
            // A top level that is not a JSON object throws here and is set aside like any other
            // unreadable file.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing or non-array "runs" is replaced by an empty list while the rest of the
            // root is kept, so the next append writes that root back.
            if (!root.has("runs") || !root.get("runs").isJsonArray()) {
                root.add("runs", new JsonArray());
            }
            return root;
        } catch (IOException | RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("The run history {} could not be read; it is set aside", file, e);
            // The file is set aside before the empty history is returned, so a later append starts
            // a new file.
            files.setAside();
            return empty;
        }
    }
}
