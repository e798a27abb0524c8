package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's host input lines act as the player's hands: a used block opens its page, a broken one drops, a used guide opens on the client. */
class InputLinesTest {
    @TempDir
    Path dir;

    private String start(String input) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    @Test
    void theHandsUseAndBreakBlocks() throws Exception {
        // The player stands at 9 64 9 on the starter island.
        String out = start("/setblock 10 64 9 ultimateskyblock:hitching_post\n@use 10 64 9\n"
                + "/give minecraft:iron_pickaxe\n/setblock 9 64 10 minecraft:stone\n@break 9 64 10\n/tick sprint 10\n");
        assertTrue(out.contains("kind=post_hub"), out);
        assertTrue(out.contains("[host] broke minecraft:stone at 9, 64, 10"), out);
        assertTrue(out.contains("[inventory] slot 1: 1 "), out);
    }

    @Test
    void theGuideBookIsUsedOnTheClientFirst() throws Exception {
        String out = start("/skyblock guide\n@use\n");
        assertTrue(out.contains("[screen] Skyblock Guide"), out);
        // The client told the server the guide was read.
        try (var in = new GZIPInputStream(Files.newInputStream(dir.resolve("run/world/data/ultimateskyblock/onboarding.dat")))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("guide_read"));
        }
    }
}
