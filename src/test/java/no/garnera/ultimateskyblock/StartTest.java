package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the host runs it: entry points, a skyblock world, one player's commands, stop and save; the host input
 * lines act as the player's hands: a used block opens its page, a broken one drops, a used guide opens on the client.
 */
class StartTest {
    @TempDir
    Path dir;

    /**
     * Every call in one test shares this directory, so a second start finds the world the first
     * one saved; each test method gets a fresh directory.
     */
    private String start(String input, String... args) throws IOException, InterruptedException {
        return Launch.run(dir, input, args);
    }

    @Test
    void singlePlayerOpensTheMenuAndGivesTheGuide() throws Exception {
        // The unknown command must not end the run: its error and the host's stop line both have
        // to appear.
        String out = start("/skyblock\n/skyblock guide\n/nosuch\n");
        assertTrue(out.contains("[host] mod initialised (single player)"), out);
        assertTrue(out.contains("[screen] Skyblock"), out);
        assertTrue(out.contains("[chat] You were given the guide book."), out);
        assertTrue(out.contains("Unknown command"), out);
        assertTrue(out.contains("[host] stopped"), out);
    }

    @Test
    void dedicatedServerKeepsItsWorldAcrossARestart() throws Exception {
        String first = start("/skyblock\n", "--server");
        assertTrue(first.contains("[host] mod initialised (dedicated server)"), first);
        assertTrue(first.contains("ultimateskyblock:page"), first);
        assertTrue(Files.isDirectory(dir.resolve("run/world/data/ultimateskyblock")), first);
        // The mod switches the game's raids off once a world, and level.dat keeps the rule.
        CompoundTag level = NbtIo.readCompressed(dir.resolve("run/world/level.dat"), NbtAccounter.unlimitedHeap());
        // The empty default makes a missing rule fail this comparison instead of throwing.
        assertEquals("false", level.getCompoundOrEmpty("game_rules").getStringOr("raids", ""), first);
        // The island is placed once: the saved state says so on the second start.
        String second = start("", "--server");
        // The first run's output was captured before the restart, so these checks can follow it.
        assertTrue(first.contains("Placed the starter island"), first);
        assertTrue(first.contains("Placed the first islet"), first);           // from its shipped structure
        assertTrue(!second.contains("Placed the starter island"), second);
    }

    @Test
    void theHandsUseAndBreakBlocks() throws Exception {
        // The player stands at 9 64 9 on the starter island.
        String out = start("/setblock 10 64 9 ultimateskyblock:hitching_post\n@use 10 64 9\n"
                + "/give minecraft:iron_pickaxe\n/setblock 9 64 10 minecraft:stone\n@break 9 64 10\n/tick sprint 10\n/skyblock skills\n");
        assertTrue(out.contains("kind=post_hub"), out);
        assertTrue(out.contains("[host] broke minecraft:stone at 9, 64, 10"), out);
        // The trailing space keeps a count such as 10 or 12 from matching; the one stone broken
        // lands in slot 1.
        assertTrue(out.contains("[inventory] slot 1: 1 "), out);
        // The break reached the mining skill through the mod's mixin on the player's game mode.
        assertTrue(out.contains("Mining: level 0, 1 of 500 XP"), out);
    }

    @Test
    void theGuideBookIsUsedOnTheClientFirst() throws Exception {
        // With no coordinates, @use uses the held item, here the guide just given.
        String out = start("/skyblock guide\n@use\n");
        assertTrue(out.contains("[screen] Skyblock Guide"), out);
        // The client told the server the guide was read.
        try (var in = new GZIPInputStream(Files.newInputStream(dir.resolve("run/world/data/ultimateskyblock/onboarding.dat")))) {
            // ISO-8859-1 maps every byte to one character, so the decompressed binary data decodes
            // without error and the key can be searched as text.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("guide_read"));
        }
    }
}
