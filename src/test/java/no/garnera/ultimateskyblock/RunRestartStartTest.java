/*
 * Starts a single-player run in its own process and talks to it line by line, answering each
 * printed click command by typing it. It counts player joins to spot the run's second world, sends
 * one more command there and then closes input. Afterwards it checks that command's output and
 * both world folders on disk. Unlike Launch.run, input is written while output is read, so the
 * click's token can be sent back.
 */
package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single-player run restart, confirmed by typing its click command, makes the next run's world and play goes on in
 * it: the next line runs there, the old world keeps its folder under an archived name, and the new one has its own.
 */
class RunRestartStartTest {
    private static final Pattern CLICK = Pattern.compile("\\(click: /(skyblock restart confirm \\w+)\\)");

    @TempDir
    Path dir;

    @Test
    void aConfirmedRestartMakesTheNextRunsWorldAndItsFirstLineRunsThere() throws Exception {
        // Seeds a new single-player world with seed 0, as Launch.run does when no --server is
        // given.
        Path world = dir.resolve("run/world");
        Files.createDirectories(world);
        CompoundTag settings = new CompoundTag();
        settings.putLong("seed", 0L);
        CompoundTag level = new CompoundTag();
        level.put("WorldGenSettings", settings);
        NbtIo.writeCompressed(level, world.resolve("level.dat"));
        // No --server argument, so the launcher starts single-player.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        // joined counts join lines; next stays -1 until the second join, then marks where that
        // world's output begins.
        int joined = 0, next = -1;
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            in.write("/skyblock restart\n");
            in.flush();
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                Matcher click = CLICK.matcher(line);
                // The captured group has no leading slash, so one is added; flushing sends the
                // line while the process is still running.
                if (click.find()) {
                    in.write("/" + click.group(1) + "\n");
                    in.flush();
                }
                // The first join is the seeded world and the second the world made by the restart;
                // closing the writer ends input, and the loop reads on until output ends.
                if (line.startsWith("[host] Player joined") && ++joined == 2) {
                    next = out.length();
                    in.write("/skyblock runs\n");
                    in.close();
                }
            }
        }
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out.toString());
        assertEquals(0, process.exitValue(), out.toString());
        // The line sent after the second join lists the first run as restarted.
        Pattern restarted = Pattern.compile("(?m)^\\[chat\\] Run 1 \\(.*restarted\\.");
        // Searching only past next keeps a match to the output after the second join; next > 0
        // also fails the test if that join never came.
        assertTrue(next > 0 && restarted.matcher(out.substring(next)).find(), out.toString());
        // The old folder keeps its name, run/world, while the LevelName inside its level.dat is
        // the archived one.
        CompoundTag archived = NbtIo.readCompressed(world.resolve("level.dat"), NbtAccounter.unlimitedHeap());
        assertEquals("world (Run 1, archived)", archived.getStringOr("LevelName", ""), out.toString());
        assertTrue(Files.exists(dir.resolve("run/world (Run 2)/level.dat")), out.toString());
    }
}
