package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's jobs tried from the start on a dedicated server: blocks mined count for a challenge (the mined stat the
 * game awards), a death leaves a grave that gives the pack back (and what the mod keeps through a death stays with
 * the respawned player), and a rod cast over the void lands a catch (the fishing hook the rod casts, ticking and
 * reeled in).
 */
class PlayerStartTest {
    @TempDir
    Path dir;

    @Test
    void sixteenCobblestoneMinedFinishRockBottom() throws Exception {
        StringBuilder input = new StringBuilder("/give minecraft:iron_pickaxe\n");
        // The same block is set and broken each time, 2 ticks apart, so every break is counted on
        // its own.
        for (int i = 1; i <= 16; i++) input.append("/setblock 9 64 10 minecraft:cobblestone\n@break 9 64 10\n/tick sprint 2\n");
        String out = Launch.run(dir, input.toString(), "--server");
        // Start of the last break's echo; the rewards must be printed after it.
        int last = out.lastIndexOf("> @break 9 64 10");
        // Exactly 16 breaks registered; one missed would leave the challenge short.
        assertEquals(16, out.split("\\[host\\] broke minecraft:cobblestone", -1).length - 1, out);
        // The sixteenth, and not an earlier one, finishes the challenge: tier 2 opens and the reward waits to be chosen.
        String reward = "message.ultimateskyblock.reward_ready', args=[translation{key='advancements.ultimateskyblock.challenges.t1.rock_bottom.title'";
        assertTrue(out.indexOf(reward) > last, out);
        assertTrue(out.indexOf("[chat] Tier II is open!") > last, out);
        assertTrue(out.indexOf("WaitingPayload[count=1]") > last, out);
    }

    @Test
    void aDeathWithAFullPackLeavesAGraveThatGivesItBack() throws Exception {
        // 2240 cobblestone is 35 stacks of 64, which with the pickaxe fills all 36 slots.
        String out = Launch.run(dir, "/give minecraft:iron_pickaxe\n/give minecraft:cobblestone 2240\n/kill\n/tick sprint 5\n"
                + "@sneak on\n@use 9 64 9\n", "--server");
        // Slot 35 full before the death shows the pack was full.
        assertTrue(out.contains("[inventory] slot 35: 64 block.minecraft.cobblestone"), out);
        // Only the lines after the kill, where the death has emptied the inventory.
        String afterDeath = out.substring(out.indexOf("> /kill"));
        assertTrue(afterDeath.contains("[inventory] slot 0: empty"), out);
        assertTrue(afterDeath.contains("[inventory] slot 35: empty"), out);
        // The grave stands where the player died (and respawned); used sneaking, it gives the whole pack back.
        String afterUse = out.substring(out.indexOf("> @use 9 64 9"));
        assertTrue(afterUse.contains("[inventory] slot 0: 1 item.minecraft.iron_pickaxe"), out);
        assertTrue(afterUse.contains("[inventory] slot 35: 64 block.minecraft.cobblestone"), out);
        // What the mod keeps through a death (its hints, kept on death) is still in the respawned player's save.
        CompoundTag player = Launch.savedPlayer(dir);
        CompoundTag kept = player.getCompoundOrEmpty("fabric:attachments").getCompoundOrEmpty("ultimateskyblock:hints");
        // Only the kept hints' content is checked, through the "welcome" entry.
        assertTrue(kept.toString().contains("welcome"), player.toString());
    }

    @Test
    void aRodCastOverTheVoidLandsACatch() throws Exception {
        // Looking out past the island's edge, the hook drops into the void and hangs; a first cast bites 40 ticks later.
        String out = Launch.run(dir, "/give minecraft:fishing_rod\n@look 30 60 9\n@use\n/tick sprint 70\n@use\n/tick sprint 5\n", "--server");
        // Text after the last use holds the reel-in.
        String reel = out.substring(out.lastIndexOf("> @use"));
        int hang = out.indexOf("[actionbar] Your line hangs over the void.");
        // The hang must be printed before the first tug, so the line rests over the void before
        // the bite.
        assertTrue(hang >= 0 && hang < out.indexOf("ultimateskyblock:tug TugPayload"), out);
        assertTrue(reel.contains("ultimateskyblock:land LandPayload"), out);
        // The catch is in the inventory, counted in the journal, and pays angling xp.
        assertTrue(reel.contains("[inventory] slot 1: 1 "), out);
        assertTrue(Pattern.compile("JournalPayload\\[entries=\\[.*count=1,").matcher(reel).find(), out);
        // The fourth skill entry is angling; the rest must stay 0.
        Matcher skills = Pattern.compile("SkillsPayload\\[xp=\\[0, 0, 0, (\\d+), 0\\]").matcher(reel);
        assertTrue(skills.find() && Integer.parseInt(skills.group(1)) > 0, out);
    }

    @Test
    void aNightBitePastTheLastDreadStageStillLands() throws Exception {
        // A config may list more stage thresholds than the four stages: the fourth crossed is announced as the last.
        Files.createDirectories(dir.resolve("run/config"));
        // Both wait bounds at 40 fix the bite time, so 70 sprinted ticks always cover it.
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"), "{\"configVersion\": " + SkyblockConfig.VERSION
                + ", \"dreadStages\": [1, 2, 3, 4], \"voidFishingMinWaitTicks\": 40, \"voidFishingMaxWaitTicks\": 40}");
        // 18000 is midnight, so both bites happen at night.
        String out = Launch.run(dir, "/time set 18000\n/give minecraft:fishing_rod\n@look 30 60 9\n@use\n/tick sprint 70\n@use\n"
                + "/tick sprint 5\n@use\n/tick sprint 70\n@use\n", "--server");
        // Lines from the second cast on, where the stage past the last threshold is crossed.
        String second = out.substring(out.indexOf("> /tick sprint 5"));
        assertTrue(second.contains("[actionbar] You feel hunted."), out);
        assertTrue(second.substring(second.lastIndexOf("> @use")).contains("ultimateskyblock:land LandPayload"), out);
    }
}
