/*
 * Makes a one-time backup of the mod's .dat and .json files, from a data directory and optionally
 * from each dimension's mod data folder, into a named subfolder of that data directory.
 * dimensionDataDirs finds the dimension folders, and copyOnce checks the marker, copies through
 * copyData and then writes the marker with the file count. The marker is written only after all
 * copying succeeds, so a failed or empty attempt is tried again on the next call.
 */
package no.garnera.ultimateskyblock.run;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A one-time copy of the mod's saved data files, taken before an upgrade, with a marker file
 * so it is made only once per folder.
 */
public final class SaveCopy {

    /**
     * Backup folder names; the text after "pre-" goes into the marker, for example "4.1" for
     * FOLDER_41.
     */
    public static final String FOLDER = "pre-4.0";
    public static final String FOLDER_41 = "pre-4.1";
    public static final String MARKER = "DONE";

    private SaveCopy() {}

    /** Every dimension's data folder for the mod: "dimensions/<namespace>/<path>/data/<modid>". */
    public static List<Path> dimensionDataDirs(Path world, String modId) throws IOException {
        var dims = world.resolve("dimensions");
        var found = new ArrayList<Path>();
        // A world without a dimensions folder gives an empty list. Both levels are sorted, so the
        // order is stable.
        if (!Files.isDirectory(dims)) return found;
        try (var namespaces = Files.list(dims)) {
            for (var ns : (Iterable<Path>) namespaces.filter(Files::isDirectory).sorted()::iterator) {
                try (var paths = Files.list(ns)) {
                    for (var d : (Iterable<Path>) paths.filter(Files::isDirectory).sorted()::iterator) {
                        Path data = d.resolve("data").resolve(modId);
                        if (Files.isDirectory(data)) found.add(data);
                    }
                }
            }
        }
        return found;
    }

    public static int copyOnce(Path dataDir) throws IOException {
        // Without a world, only dataDir itself is copied, into FOLDER.
        return copyOnce(dataDir, null, null);
    }

    public static int copyOnce(Path dataDir, Path world, String modId) throws IOException {
        return copyOnce(dataDir, world, modId, FOLDER);
    }

    /**
     * Copies the data folder and, when a world is given, every dimension's data folder, each
     * under "dimensions/<namespace>/<path>" so a restore puts it back where it was found.
     */
    public static int copyOnce(Path dataDir, Path world, String modId, String folder) throws IOException {
        var target = dataDir.resolve(folder);
        // Already copied: nothing to do.
        if (Files.exists(target.resolve(MARKER))) return 0;
        var dims = world == null ? List.<Path>of() : dimensionDataDirs(world, modId);
        // With nothing to copy no folder or marker is made, so a later call checks again.
        if (!Files.isDirectory(dataDir) && dims.isEmpty()) return 0;
        Files.createDirectories(target);

        // copyData copies only top-level regular files, so the backup folder inside dataDir is
        // never copied into itself.
        int copied = Files.isDirectory(dataDir) ? copyData(dataDir, target) : 0;
        for (Path dim : dims) {
            // dim is dimensions/<ns>/<path>/data/<modid>, and its grandparent relative to
            // dimensions is <ns>/<path>; for example, minecraft/the_nether lands under
            // target/dimensions/minecraft/the_nether.
            Path rel = world.resolve("dimensions").relativize(dim.getParent().getParent());
            copied += copyData(dim, target.resolve("dimensions").resolve(rel));
        }
        // The marker is written last, after every file has been copied.
        Files.writeString(target.resolve(MARKER),
                "copied " + copied + " files before the first "
                        + folder.substring("pre-".length()) + " load\n");
        return copied;
    }

    /**
     * Copies only regular files ending in .dat or .json, without recursing, replacing any existing
     * copy, and returns how many were copied.
     */
    private static int copyData(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        int copied = 0;
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files
                    .filter(java.nio.file.Files::isRegularFile)
                    .filter(f -> {
                        String n = f.getFileName().toString();
                        return n.endsWith(".dat") || n.endsWith(".json");
                    })::iterator) {
                Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }
        return copied;
    }
}
