package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's host input lines act as the player's hands: a used block opens its page, a broken one drops. */
class InputLinesTest {
    @TempDir
    Path dir;

    @Test
    void theHandsUseAndBreakBlocks() throws Exception {
        Process process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The player stands at 9 64 9 on the starter island.
        process.getOutputStream().write(("/setblock 10 64 9 ultimateskyblock:hitching_post\n@use 10 64 9\n"
                + "/give minecraft:iron_pickaxe\n/setblock 9 64 10 minecraft:stone\n@break 9 64 10\n/tick sprint 10\n")
                .getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("kind=post_hub"), out);
        assertTrue(out.contains("[host] broke minecraft:stone at 9, 64, 10"), out);
        assertTrue(out.contains("[inventory] slot 1: 1 "), out);
    }
}
