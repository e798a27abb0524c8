package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's lines a player needs: a chat line prints the command its click runs, so the same-seed restart is confirmed
 * by typing it; the dedicated server's next start makes its world from the level-seed the restart wrote.
 */
class HostLinesStartTest {
    /**
     * Matches the chat line printed for /seed, capturing a possibly negative number.
     */
    private static final Pattern SEED = Pattern.compile("\\[chat\\] Seed: \\[(-?\\d+)]");
    private static final Pattern CLICK = Pattern.compile("\\(click: /(skyblock restart confirm \\w+)\\)");

    @TempDir
    Path dir;

    @Test
    void theSameSeedRestartIsConfirmedFromItsClickAndTheNextWorldTakesItsSeed() throws Exception {
        // The player types the click command printed with the restart's question, as it would click [Confirm].
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher", "--server", "--op")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        StringBuilder first = new StringBuilder();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            in.write("/seed\n/skyblock restart sameseed\n");
            in.flush();
            for (String line; (line = out.readLine()) != null; ) {
                first.append(line).append('\n');
                // Lines before the restart question are only collected.
                if (!line.startsWith("[chat] Start run 2")) continue;
                Matcher click = CLICK.matcher(line);
                if (click.find()) in.write(click.group(1) + "\n");
                // Input is closed after answering, even if no click was found. The loop then reads
                // on until the server exits and closes its output.
                in.close();
            }
        }
        // The first server must exit by itself within two minutes after confirming the restart.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), first.toString());
        assertTrue(first.toString().contains("[host] the game left the world"), first.toString());
        Matcher seed = SEED.matcher(first);
        assertTrue(seed.find(), first.toString());
        assertNotEquals("0", seed.group(1), first.toString());

        // The next start archives the world and makes a new one from the seed written to server.properties.
        String second = Launch.run(dir, "/seed\n", "--server", "--op");
        // Exactly one archive, the first world, shows a new world was made.
        try (var archived = Files.list(dir.resolve("run/world-archive"))) {
            assertEquals(1, archived.count(), second);
        }
        Matcher next = SEED.matcher(second);
        assertTrue(next.find(), second);
        // Both worlds must report the same seed.
        assertEquals(seed.group(1), next.group(1), second);
    }
}
