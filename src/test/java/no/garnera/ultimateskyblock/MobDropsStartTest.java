package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A mob's own drops where the data pack has no table for it: skeletons killed by the player drop bones it picks up. */
class MobDropsStartTest {
    @TempDir
    Path dir;

    @Test
    void skeletonsKilledDropTheirBones() throws Exception {
        // A skeleton drops 0 to 2 bones; ten of them drop none only once in some 59000 runs.
        String out = Launch.run(dir, "/summon minecraft:skeleton\n@attack minecraft:skeleton kill\n".repeat(10)
                + "/tick sprint 20\n", "--server");
        // (?s) lets the match span the whole log; a bone line is only printed once the drops are
        // picked up within the 20 sprinted ticks.
        assertTrue(out.matches("(?s).*\\[inventory] slot \\d+: \\d+ item\\.minecraft\\.bone\n.*"), out);
    }
}
