/*
 * Carries out a requested world restart in two steps: request writes a JSON marker under the
 * ultimateskyblock folder, and archiveIfRequested later acts on it. When the marker stands, the
 * world folder named by level-name in server.properties is moved into world-archive, and its
 * datapacks are copied back into a fresh world folder. Then the level-seed line is set from the
 * request or emptied, the next run is recorded through NextRun.write with the run number plus one,
 * and the marker is deleted last, so any exception before that leaves the marker on disk.
 */
package no.garnera.ultimateskyblock.run;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Restart handling: a one-line marker asks for a fresh world, and on the next
 * check the current world is moved into an archive folder, the seed in
 * server.properties is set and the run counter advanced.
 */
public final class WorldArchiver {

    public static final String MARKER = "restart.json";

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    /**
     * run is the number of the run being archived; the seed is written back into server.properties
     * only when sameSeed is true.
     */
    public record Request(String series, int run, boolean sameSeed, long seed) {
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("series", series);
            json.addProperty("run", run);
            // The flag is stored as the word sameseed or newseed; fromJson reads any other word as
            // newseed.
            json.addProperty("seed_mode", sameSeed ? "sameseed" : "newseed");
            json.addProperty("seed", seed);
            return json;
        }

        /**
         * All four keys must be present: a missing one makes json.get return null and the getAs
         * call throw.
         */
        public static Request fromJson(JsonObject json) {
            return new Request(
                    json.get("series").getAsString(),
                    json.get("run").getAsInt(),
                    "sameseed".equals(json.get("seed_mode").getAsString()),
                    json.get("seed").getAsLong()
            );
        }
    }

    private WorldArchiver() {
    }

    /** Writes the restart marker. */
    public static void request(Path serverDirectory, Request request) throws IOException {
        Path dir = serverDirectory.resolve("ultimateskyblock");
        Files.createDirectories(dir);
        // Overwrites any earlier marker, so only the latest request stands.
        Files.writeString(dir.resolve(MARKER), request.toJson() + "\n", StandardCharsets.UTF_8);
    }

    public static boolean requested(Path serverDirectory) {
        return Files.isRegularFile(serverDirectory.resolve("ultimateskyblock").resolve(MARKER));
    }

    /**
     * Archive the world behind a restart marker, set the seed and advance the
     * run counter. Returns the archive path, or null when no marker stands or
     * there was no world to archive.
     */
    public static @Nullable Path archiveIfRequested(Path serverDirectory, Instant now) throws IOException {
        Path dir = serverDirectory.resolve("ultimateskyblock");
        Path marker = dir.resolve(MARKER);
        if (!Files.isRegularFile(marker)) return null;
        Request request = Request.fromJson(JsonParser.parseString(
                Files.readString(marker, StandardCharsets.UTF_8)).getAsJsonObject());

        Path props = serverDirectory.resolve("server.properties");
        String levelName = levelName(props);
        Path world = serverDirectory.resolve(levelName);

        Path archived = null;
        if (Files.isDirectory(world)) {
            Path root = serverDirectory.resolve("world-archive");
            Files.createDirectories(root);
            // The name is level, run and local timestamp, e.g. level world and run 3 give
            // world-run3-<yyyyMMdd-HHmmss>.
            archived = unique(root.resolve(levelName + "-run" + request.run() + "-" + STAMP.format(now)));
            // move, not copy: the world folder itself becomes the archive
            Files.move(world, archived);
            // datapacks are carried onto the fresh world
            Path packs = archived.resolve("datapacks");
            if (Files.isDirectory(packs)) {
                // The move left no world folder behind, so copying creates it again holding only
                // the datapacks.
                copyTree(packs, world.resolve("datapacks"));
            }
        }

        // same-seed runs keep the recorded seed; otherwise it is cleared so a
        // new one is rolled
        setSeed(props, request.sameSeed() ? Long.toString(request.seed()) : "");
        no.garnera.ultimateskyblock.run.NextRun.write(
                dir, request.series(), request.run() + 1, now.toEpochMilli());
        Files.delete(marker);
        return archived;
    }

    static String levelName(Path props) throws IOException {
        // A missing file or a blank level-name falls back to world.
        if (!Files.isRegularFile(props)) return "world";
        Properties loaded = new Properties();
        try (Reader reader = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
            loaded.load(reader);
        }
        String level = loaded.getProperty("level-name", "world").trim();
        return level.isEmpty() ? "world" : level;
    }

    static void setSeed(Path props, String seed) throws IOException {
        List<String> lines = Files.isRegularFile(props)
                ? new ArrayList<>(Files.readAllLines(props, StandardCharsets.UTF_8))
                : new ArrayList<>();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            // Every matching line is replaced, not only the first; all other lines are written
            // back unchanged and in order.
            if (lines.get(i).startsWith("level-seed=")) {
                lines.set(i, "level-seed=" + seed);
                found = true;
            }
        }
        // Appended at the end when the file had no seed line or did not exist.
        if (!found) lines.add("level-seed=" + seed);
        Files.write(props, lines, StandardCharsets.UTF_8);
    }

    private static Path unique(Path candidate) {
        Path path = candidate;
        int n = 2;
        while (Files.exists(path)) {
            // Tries candidate-2, candidate-3 and so on beside the original name until one is free.
            path = candidate.resolveSibling(candidate.getFileName() + "-" + n);
            n++;
        }
        return path;
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path source : (Iterable<Path>) walk::iterator) {
                // Resolving the relative path's string form against the target mirrors the source
                // tree; REPLACE_EXISTING below lets files already in the target be overwritten.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target,
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
