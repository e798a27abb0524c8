package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The End from the start: the portal room of the stronghold nearest the island (its frames at y 33 round -201 -1684 in
 * the launcher's world) filled eye by eye opens the end portal; the End entered is a feat on the run's timeline; the
 * dragon spawned there is killed (the Turn's dragon gate opens), the egg is taken from the exit portal, a line cast
 * from the arrival platform hangs over the End's void and lands a catch, and the exit portal takes the player home to
 * the homecoming music.
 */
class EndStartTest {
    @TempDir
    Path dir;

    @Test
    void theFilledFramesOpenTheEndAndTheExitPortalLeadsHome() throws Exception {
        // Twelve eyes for the twelve frames. The player stands inside the portal room, and one
        // tick passes before the first eye.
        StringBuilder frames = new StringBuilder("/give minecraft:ender_eye 12\n/tp -202 34 -1686\n/tick sprint 1\n");
        // Each side gets three frames around the centre -201 -1684. For i = -1 these are -202
        // -1686 (north), -202 -1682 (south), -203 -1685 (west) and -199 -1685 (east).
        for (int i = -1; i <= 1; i++) {
            frames.append("@use ").append(-201 + i).append(" 33 -1686\n@use ").append(-201 + i).append(" 33 -1682\n")
                    .append("@use -203 33 ").append(-1684 + i).append("\n@use -199 33 ").append(-1684 + i).append("\n");
        }
        // The first propose comes before the kill and must be refused. The egg is broken at 0 70
        // 0, then the line is cast from 100 49 0 out over the void and reeled in 70 ticks later.
        String out = Launch.run(dir, frames
                + "/skyblock turn propose\n/tp -201 33 -1684\n/tick sprint 5\n"
                + "/give minecraft:iron_sword\n@attack minecraft:ender_dragon kill\n/skyblock turn propose\n"
                + "@break 0 70 0\n/tp 0 71 0\n/tick sprint 20\n"
                + "/give minecraft:fishing_rod\n@slot 2\n/tp 100 49 0\n@look 110 40 0\n@use\n/tick sprint 70\n@use\n"
                // The portal cooldown the End's portal gave the player runs out before it steps into the exit portal.
                + "/tick sprint 300\n/tp 1 66 0\n/tick sprint 5\n", "--server", "--hardcore");
        String timeline = Files.readString(dir.resolve("run/world/ultimateskyblock-timeline.jsonl"));
        assertTrue(timeline.contains("\"event\":\"dimension_change\",\"what\":\"the_end\""), timeline);
        assertTrue(timeline.contains("\"what\":\"feats/void_sprinter\""), timeline);
        assertTrue(out.contains("[actionbar] The dragon must fall first."), out);
        // Later checks only see output from the attack on.
        String fight = out.substring(out.indexOf("> @attack minecraft:ender_dragon kill"));
        assertTrue(fight.startsWith("> @attack minecraft:ender_dragon kill\n[host] hit entity.minecraft.ender_dragon")
                && fight.contains("it died"), out);
        assertTrue(fight.contains("[actionbar] Stand at a vessel to propose the turn."), out);
        assertTrue(fight.contains("[host] broke minecraft:dragon_egg at 0, 70, 0"), out);
        // The eyes are all spent, so the sword takes slot 0 and the egg lands in slot 1. That
        // leaves slot 2 for the rod.
        assertTrue(fight.contains("[inventory] slot 1: 1 block.minecraft.dragon_egg"), out);
        String cast = out.substring(out.indexOf("> /tp 100 49 0"));
        assertTrue(cast.contains("[actionbar] Your line hangs over the void."), out);
        assertTrue(cast.contains("ultimateskyblock:land LandPayload"), out);
        String home = out.substring(out.indexOf("> /tp 1 66 0"));
        assertTrue(home.contains("MusicMomentPayload[moment=music.homecoming]"), out);
        assertTrue(timeline.contains("\"event\":\"dimension_change\",\"what\":\"overworld\""), timeline);
    }
}
