package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** From the start, three of a boss's power items laid in a crafting table's grid are fused into one fine one, dressed. */
class FusionStartTest {
    @TempDir
    Path dir;

    @Test
    void threePowerItemsCraftIntoAFineOneWithItsGear() throws Exception {
        // Menu slots: the result is 0, the grid 1-9, the hotbar 37-45.
        String out = Launch.run(dir, "/give ultimateskyblock:lanternhook\n".repeat(3)
                + "/setblock 10 64 9 minecraft:crafting_table\n@use 10 64 9\n"
                + "@menu 37\n@menu 1\n@menu 38\n@menu 2\n@menu 39\n@menu 3\n@menu 0\n@menu 37\n");
        assertTrue(out.contains("[sound] ultimateskyblock:boss.fused"), out);
        assertTrue(out.contains("[inventory] slot 0: 1 Lanternhook"), out);
        // The saved player's lanternhook is fine, the Lantern Thief's, and dressed with its gear (a fine one is epic).
        String saved;
        // Only the first player file is read; the run has one player.
        try (Stream<Path> players = Files.list(dir.resolve("run/world/playerdata"));
                var in = new GZIPInputStream(Files.newInputStream(players.findFirst().orElseThrow()))) {
            // ISO-8859-1 maps every byte to one char, so the compressed NBT reads without decode
            // errors. The ".." in each pattern spans the two bytes between a name and its value.
            saved = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        for (String field : new String[] {"boss_grade..FINE", "boss_of..lantern_thief", "rarity..epic"}) {
            assertTrue(Pattern.compile(field, Pattern.DOTALL).matcher(saved).find(), field);
        }
    }
}
