package no.garnera.ultimateskyblock.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import no.garnera.ultimateskyblock.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The world from the start: lava flowing beside water forms the generator's block through the catalyst beneath (a
 * copy catalyst's own block, then cobblestone, which pays mining xp when mined), and on random ticks wheat ripens
 * (a ripe crop pays farming xp) and a sapling grows into a tree.
 */
class GeneratorAndGrowthTest {
    @TempDir
    Path dir;

    @Test
    void theGeneratorFormsThroughItsCatalystAndCropsAndSaplingsGrow() throws Exception {
        String out = Launch.run(dir, String.join("\n",
                // A channel east of the island: water at 13, a drop at 14, the face at 15 over its catalyst, lava at 16.
                "/fill 12 62 8 17 64 10 minecraft:stone",
                "/fill 13 64 9 16 64 9 minecraft:air",
                "/setblock 14 63 9 minecraft:air",
                "/setblock 15 63 9 minecraft:tuff",
                "/setblock 13 64 9 minecraft:water",
                "/setblock 16 64 9 minecraft:lava",
                "/setblock 7 63 9 minecraft:farmland",
                "/setblock 7 64 9 minecraft:wheat",
                "/setblock 8 64 9 minecraft:oak_sapling",
                "/give minecraft:iron_pickaxe",
                "/tick sprint 40",
                "@break 15 64 9",
                "/setblock 15 63 9 minecraft:stone",
                "/tick sprint 40",
                "@break 15 64 9",
                "/tick sprint 40",
                "@break 15 64 9",
                "/gamerule random_tick_speed 4096",
                "/tick sprint 300",
                "@break 7 64 9",
                "@break 8 65 9",
                "/skyblock skills", ""));
        // The tuff beneath makes the face tuff: only the mod's hook on lava meeting water (LiquidBlock) does that.
        assertTrue(out.contains("[host] broke minecraft:tuff at 15, 64, 9"), out);
        // Over plain stone the face is cobblestone again (or, rarely, a trickle ore), and mining it pays.
        assertTrue(out.contains("[host] broke minecraft:cobblestone at 15, 64, 9"), out);
        assertTrue(out.contains("[chat] Mining: level ") && !out.contains("[chat] Mining: level 0, 0 of"), out);
        // Only a ripe crop pays farming xp when broken: the wheat set at age 0 grew on its random ticks.
        assertTrue(out.contains("[host] broke minecraft:wheat at 7, 64, 9"), out);
        assertTrue(out.contains("[chat] Farming: level ") && !out.contains("[chat] Farming: level 0, 0 of"), out);
        // The sapling grew into a tree through its tree grower.
        assertTrue(out.contains("[host] broke minecraft:oak_log at 8, 65, 9"), out);
    }
}
