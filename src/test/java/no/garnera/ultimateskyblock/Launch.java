package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Starts the launcher as a player would, in its own process under the folder, with the input lines; returns what it printed. */
public final class Launch {
    private Launch() {
    }

    /** A new world is made with seed 0 (the places the tests name), unless the folder's run already has a seed. */
    public static String run(Path dir, String input, String... args) throws IOException, InterruptedException {
        Path run = dir.resolve("run");
        // Only a fresh folder gets seed 0; a later run on the same folder keeps its world and
        // seed.
        if (!Files.exists(run.resolve("server.properties")) && !Files.exists(run.resolve("world/level.dat"))) {
            Files.createDirectories(run.resolve("world"));
            // A server reads its seed from server.properties; a single-player run reads it from
            // level.dat's WorldGenSettings.
            if (List.of(args).contains("--server")) Files.writeString(run.resolve("server.properties"), "level-seed=0\n");
            else {
                CompoundTag settings = new CompoundTag();
                settings.putLong("seed", 0L);
                CompoundTag level = new CompoundTag();
                level.put("WorldGenSettings", settings);
                NbtIo.writeCompressed(level, run.resolve("world/level.dat"));
            }
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher"));
        command.addAll(List.of(args));
        // Runs in the folder so "run/" resolves under it; error output is merged so failures show
        // in the returned text.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing the input tells the launcher that no more lines follow.
        process.getOutputStream().close();
        // All output is read before waiting, so the child cannot block on a full pipe; the read
        // ends when the process closes its output.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails after 120 seconds and prints what was read so far.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    /** The player saved by the folder's run (the one file under run/world/playerdata). */
    public static CompoundTag savedPlayer(Path dir) throws IOException {
        try (var players = Files.list(dir.resolve("run/world/playerdata"))) {
            // Takes the first file listed: an empty folder throws, and with more than one player
            // the pick is not fixed.
            return NbtIo.readCompressed(players.findFirst().orElseThrow(), NbtAccounter.unlimitedHeap());
        }
    }
}
