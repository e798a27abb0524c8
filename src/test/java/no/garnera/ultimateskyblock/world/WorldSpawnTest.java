package no.garnera.ultimateskyblock.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import no.garnera.ultimateskyblock.Launch;
import no.garnera.ultimateskyblock.SkyblockConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The world as the host runs it: the level's spawners each tick (the trader's, through the mod's hook on its tick),
 * natural spawning at night (the mod's hook on each natural spawn), and new chunks with their structure starts.
 */
class WorldSpawnTest {
    @TempDir
    Path dir;

    @Test
    void aVisitorDocksAtTheHitchingPostWhenItsCountdownEnds() throws Exception {
        // The player stands at 9 64 9 on the island; the post goes on the grass beside; the first visit is 6000 ticks off.
        String out = Launch.run(dir, "/give ultimateskyblock:hitching_post\n@use 9 63 8 up\n/tick sprint 6000\n", "--server");
        assertTrue(out.contains("[actionbar] The hitching post is set."), out);
        // Before the visit the payload has an empty persona and "tamsin" as next. After it, tamsin
        // is the persona.
        assertTrue(out.contains("VisitorPayload[persona=, next=tamsin, "), out);
        assertTrue(out.contains("VisitorPayload[persona=tamsin,"), out);
        // Saved at the stop: the post shows its visitor, who stands within the dock radius of the post.
        CompoundTag level = NbtIo.readCompressed(dir.resolve("run/world/region/level.dat"), NbtAccounter.unlimitedHeap());
        boolean post = false;
        ListTag blocks = level.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            // startsWith requires visitor=true to be the first listed property of the post's
            // state.
            post |= b.getIntOr("x", 0) == 9 && b.getIntOr("y", 0) == 64 && b.getIntOr("z", 0) == 8
                    && b.getStringOr("state", "").startsWith("ultimateskyblock:hitching_post[visitor=true");
        }
        assertTrue(post, level.toString());
        boolean docked = false;
        ListTag entities = level.getListOrEmpty("entities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.getCompoundOrEmpty(i);
            ListTag pos = e.getListOrEmpty("Pos");
            // A missing Pos reads as 1e9 and fails the check. The trader must be within 8.5 blocks
            // of the post's centre, 9.5 and 8.5, on both x and z.
            docked |= e.getStringOr("id", "").equals("minecraft:wandering_trader")
                    && Math.abs(pos.getDoubleOr(0, 1e9) - 9.5) <= 8.5 && Math.abs(pos.getDoubleOr(2, 1e9) - 8.5) <= 8.5;
        }
        assertTrue(docked, level.toString());
    }

    @Test
    void monstersSpawnInTheNightAndGhostRemainsLieAtASwampHut() throws Exception {
        // Elites may rise from the first day on, every judged spawn.
        Files.createDirectories(dir.resolve("run/config"));
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"), "{\"configVersion\": " + SkyblockConfig.VERSION
                + ", \"eliteGraceDays\": 0, \"eliteChance\": 1.0, \"eliteMinRank\": 0}");
        StringBuilder in = new StringBuilder();
        // A dark stone floor of one chunk, 39 to 54 blocks east of the player: monsters spawn there at night.
        for (int x = 48; x < 64; x++) {
            for (int z = 0; z < 16; z++) in.append("/setblock ").append(x).append(" 63 ").append(z).append(" minecraft:stone\n");
        }
        // Seed 0 starts a swamp hut in chunk -30 9; a block there makes the chunk and the player stands by the hut.
        in.append("/setblock -477 60 150 minecraft:stone\n/tp -477 61 150\n/tick sprint 40\n/tp 9 64 9\n");
        // The first night is a festival's, on which no elite rises; the second is not.
        in.append("/tick sprint 38000\n@attack zombie\n");
        String out = Launch.run(dir, in.toString(), "--server");
        assertTrue(out.contains("[actionbar] An elite "), out);
        assertTrue(out.contains("[host] hit entity.minecraft.zombie"), out);
        // lore.dat is gzip-compressed. ISO_8859_1 turns every byte into one char, so the plain
        // ASCII key can be searched without parsing.
        try (var lore = new GZIPInputStream(Files.newInputStream(dir.resolve("run/world/data/ultimateskyblock/lore.dat")))) {
            assertTrue(new String(lore.readAllBytes(), StandardCharsets.ISO_8859_1).contains("minecraft:overworld:-30,9|swamp_hut"));
        }
    }
}
