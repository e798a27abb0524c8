package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Nether from the start: an obsidian frame by the island lit with flint and steel takes the player to the
 * Nether (onto a portal made there), where the soul sand valley islet the preset's structure set places is stood on;
 * on a nether brick floor in a fortress's bounds the fortress's monsters spawn and its wither skeletons are counted
 * for the Bone Marshal; and the portal there takes the player home.
 */
class NetherStartTest {
    @TempDir
    Path dir;

    @Test
    void throughThePortalToAValleyIsletAndAFortressSpawnCounted() throws Exception {
        // Outer frame x 8 to 11, y 64 to 68 leaves a 2-wide, 3-tall opening (x 9 to 10, y 65 to
        // 67), the smallest a portal lights in.
        String frame = "/fill 8 64 12 11 64 12 minecraft:obsidian\n/fill 8 68 12 11 68 12 minecraft:obsidian\n"
                + "/fill 8 65 12 8 67 12 minecraft:obsidian\n/fill 11 65 12 11 67 12 minecraft:obsidian\n";
        // Lit from the block below the opening; 100 sprinted ticks cover the stay in the portal
        // before the crossing.
        String out = Launch.run(dir, frame + "/give minecraft:flint_and_steel\n@use 9 64 12 up\n/tp 9 65 12\n/tick sprint 100\n"
                // In the Nether (seed 0): the soul sand valley islet, then a floor in the fortress's bounds, the
                // player on a pad more than 24 blocks off.
                + "/tp 87 65 -185\n/tick sprint 40\n"
                + "/fill 272 75 32 303 75 63 minecraft:nether_bricks\n/fill 253 75 85 255 75 87 minecraft:nether_bricks\n"
                + "/tp 254 76 86\n/tick sprint 1500\n"
                // Home through the portal the player came out of.
                + "/tp 0 70 1\n/tick sprint 100\n", "--server");
        // The sprint message shows the 1500 spawn ticks ran to their end.
        assertTrue(out.contains("[chat] Sprinted 1500 ticks"), out);
        CompoundTag team = read("run/world/data/ultimateskyblock/team.dat").getCompoundOrEmpty("data");
        // The pair is the chunk of the spot stood on: 87 >> 4 = 5 and -185 >> 4 = -12.
        assertTrue(team.getCompoundOrEmpty("distinct").getListOrEmpty("islets_visited").toString()
                .contains("minecraft:the_nether:5,-12"), team.toString());
        CompoundTag bosses = read("run/world/data/ultimateskyblock/bosses.dat").getCompoundOrEmpty("data");
        // Any count above 0 means at least one wither skeleton spawned in the fortress's bounds
        // and was counted.
        assertTrue(bosses.getCompoundOrEmpty("counts").getIntOr("bone_marshal", 0) > 0, bosses.toString());
        CompoundTag player = Launch.savedPlayer(dir);
        // The overworld in the save shows the return portal took the player home.
        assertEquals("minecraft:overworld", player.getStringOr("Dimension", ""), player.toString());
    }

    private CompoundTag read(String file) throws Exception {
        return NbtIo.readCompressed(dir.resolve(file), NbtAccounter.unlimitedHeap());
    }
}
