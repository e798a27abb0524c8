package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mobs and visitors from the start: a zombie closes in on the player and hits it, and its swing opens the mod's melee
 * tell (through the MeleeAttackGoal hook); a spider's leap is held as a crouch (the LeapAtTargetGoal hook) and a hit in
 * that window lands the flip trick; the visitor docks at the hitching post when its countdown ends, with its stall's
 * offers laid through the trader's updateTrades hook.
 */
class MobsStartTest {
    @TempDir
    Path dir;

    @Test
    void aZombieHitsWithItsSwingTellAndASpiderIsFlipped() throws Exception {
        // The player has the ranks that show tells and tricks (an operator's setting, in place of kills).
        Files.createDirectories(dir.resolve("run/config"));
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"),
                "{\"configVersion\": " + SkyblockConfig.VERSION + ", \"bestiaryTellRank\": 0, \"bestiaryTrickRank\": 0}");
        // A walkway from the island, and a wall at its end that holds the player against the hits' knockback.
        String walkway = "/fill 10 63 9 13 63 9 minecraft:stone\n/fill 14 64 9 14 65 9 minecraft:stone\n";
        String out = Launch.run(dir, walkway
                + "/summon minecraft:zombie\n/tp 13 64 9\n/tick sprint 60\n@attack zombie kill\n"
                // The spider is held three blocks off by a wall, within leaping range.
                + "/tp 9 64 9\n/summon minecraft:spider\n/setblock 11 64 9 minecraft:stone\n/tp 13 64 9\n/tick sprint 20\n"
                + "@attack spider\n".repeat(6), "--server");
        // The swing tell opens only once the zombie has hit and its cooldown runs down beside the player.
        assertTrue(out.contains("kind=SWING"), out);
        assertTrue(out.contains("kind=CROUCH"), out);
        assertTrue(out.contains("[actionbar] You flipped the entity.minecraft.spider!"), out);
    }

    @Test
    void theVisitorDocksWithItsStallLaid() throws Exception {
        String out = Launch.run(dir, "/setblock 10 64 9 ultimateskyblock:hitching_post\n/tick sprint 6100\n", "--server");
        assertTrue(out.contains("VisitorPayload[persona=tamsin"), out);
        // The arrival names the stall's rare, read from the offers the trader laid when first asked for them.
        assertTrue(out.contains("[actionbar] Tamsin: ") && out.contains(" Rare today: "), out);
    }
}
