package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Iron Ward tried from the start in a hardcore world: a fall that would kill spends it and leaves the player alive
 * (the fall hurts), and a void fall, whose damage bypasses invulnerability, kills the player and leaves the ward unspent.
 */
class FallAndWardStartTest {
    @TempDir
    Path dir;

    @Test
    void theWardSavesFromAFallButIsNotSpentOnTheVoid() throws Exception {
        // keep_inventory keeps the second ward through the void death, so its slot can still be
        // checked. y -130 is below the world.
        String out = Launch.run(dir, "/give ultimateskyblock:iron_ward\n/tp 9 90 9\n/tick sprint 60\n"
                + "/give ultimateskyblock:iron_ward\n/gamerule keep_inventory true\n/tp 30 -130 30\n/tick sprint 20\n",
                "--server", "--hardcore");
        // Twenty-six blocks onto the island would kill: the ward is used up in its place.
        String fall = out.substring(out.indexOf("> /tp 9 90 9"), out.lastIndexOf("> /give ultimateskyblock:iron_ward"));
        // An empty slot 0 shows the ward was used up.
        assertTrue(fall.contains("[inventory] slot 0: empty"), out);
        assertFalse(fall.contains("died"), out);
        // The void kills all the same, and the ward held (kept by keep_inventory) is not spent on it.
        String voidFall = out.substring(out.indexOf("> /tp 30 -130 30"));
        assertTrue(voidFall.contains("[host] Player died"), out);
        assertFalse(voidFall.contains("[inventory] slot 0: empty"), out);
    }
}
