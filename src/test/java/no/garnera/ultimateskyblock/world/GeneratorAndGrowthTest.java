package no.garnera.ultimateskyblock.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import no.garnera.ultimateskyblock.Launch;
import no.garnera.ultimateskyblock.SkyblockConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The world from the start: lava flowing beside water forms the generator's block through the catalyst beneath (a
 * copy catalyst's own block, then cobblestone, which pays mining xp when mined), and on random ticks wheat ripens
 * (a ripe crop pays farming xp) and a sapling grows into a tree. Machines: a piston carries a placed mark, a comparator
 * reads a catalyst and powers a crafter (a boss-taught recipe stays uncrafted), a death charges a sculk catalyst.
 */
class GeneratorAndGrowthTest {
    @TempDir
    Path dir;

    @Test
    void theGeneratorFormsThroughItsCatalystAndCropsAndSaplingsGrow() throws Exception {
        // Lines starting with / are commands and @ lines act as the player, in order. The first
        // break takes the face formed over tuff. The catalyst then becomes stone, and each /tick
        // sprint 40 gives the face time to form again before the next break. random_tick_speed
        // 4096 over 300 ticks lets the wheat ripen and the sapling grow before the last two
        // breaks. The log is taken at 8 65 9, one above the sapling.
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
        // "level 0, 0 of" would mean no mining xp at all, so any other level line shows that the
        // breaks paid.
        assertTrue(out.contains("[chat] Mining: level ") && !out.contains("[chat] Mining: level 0, 0 of"), out);
        // Only a ripe crop pays farming xp when broken: the wheat set at age 0 grew on its random ticks.
        assertTrue(out.contains("[host] broke minecraft:wheat at 7, 64, 9"), out);
        // The same check for farming: the broken wheat must have paid something.
        assertTrue(out.contains("[chat] Farming: level ") && !out.contains("[chat] Farming: level 0, 0 of"), out);
        // The sapling grew into a tree through its tree grower.
        assertTrue(out.contains("[host] broke minecraft:oak_log at 8, 65, 9"), out);
    }

    @Test
    void machinesFromTheStart() throws Exception {
        // A sculk cap of one notes the first sculk block the catalyst's charge makes.
        Files.createDirectories(dir.resolve("run/config"));
        // The file is written before Launch.run so the run starts with these settings.
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"),
                "{\"configVersion\": " + SkyblockConfig.VERSION + ", \"turnSculkMaxBlocks\": 1}");
        // The piston at 7 64 11, facing its default north and driven by the redstone block at 6 64
        // 11, pushes the placed stone from 7 64 10 to 7 64 9. The comparator at 10 64 9 reads the
        // gold block north of it at 10 64 8 and powers the crafter south of it at 10 64 10. The
        // redstone block at 8 64 12 powers the kite crafter at 8 64 11.
        String out = Launch.run(dir, String.join("\n",
                "/fill 6 63 4 13 63 14 minecraft:stone",
                // A stone the player places, pushed by a piston from 7 64 10 to 7 64 9; a set stone beside it.
                "/give minecraft:iron_pickaxe",
                "/give minecraft:stone",
                "@slot 1",
                "@use 7 63 10",
                "/setblock 7 64 11 minecraft:piston",
                "/setblock 6 64 11 minecraft:redstone_block",
                "/setblock 6 64 9 minecraft:stone",
                "@slot 0",
                "@break 7 64 9",
                "@break 6 64 9",
                "/skyblock skills",
                // Two crafters fed from chests through hoppers: a tally's parts, and a boss-taught kite's.
                "/setblock 10 64 10 minecraft:crafter",
                "/setblock 10 65 10 minecraft:hopper",
                "/setblock 10 66 10 minecraft:chest",
                "/setblock 8 64 11 minecraft:crafter",
                "/setblock 8 65 11 minecraft:hopper",
                "/setblock 8 66 11 minecraft:chest",
                "/give minecraft:chest",
                "/give minecraft:comparator",
                "/give ultimateskyblock:dusk_membrane",
                "/give minecraft:stick",
                "@use 10 66 10",
                "@menu 55 shift",
                "@menu 56 shift",
                "@use 8 66 11",
                "@menu 57 shift",
                "@menu 58 shift",
                "/tick sprint 40",
                // A comparator reads a gold catalyst under a face beside lava and powers the first crafter.
                "/setblock 10 64 9 minecraft:comparator",
                "/fill 11 64 7 12 65 9 minecraft:stone",
                "/setblock 11 65 8 minecraft:lava",
                "/setblock 10 65 7 minecraft:stone",
                "/setblock 10 65 9 minecraft:stone",
                "/setblock 9 65 8 minecraft:stone",
                "/setblock 10 64 8 minecraft:gold_block",
                "/setblock 8 64 12 minecraft:redstone_block",
                "/tick sprint 20",
                // A zombie dies near a sculk catalyst.
                "/setblock 9 64 13 minecraft:sculk_catalyst",
                "/give minecraft:iron_sword",
                "@slot 4",
                "/summon minecraft:zombie",
                "@attack zombie kill",
                "/tick sprint 40", ""), "--server");
        // The placed stone's mark moved with it (PistonBaseBlock.moveBlocks): only the set stone paid.
        assertTrue(out.contains("[host] broke minecraft:stone at 7, 64, 9"), out);
        // Two stones were broken but only 1 of 500 XP came in. The set stone paid one, and the
        // pushed placed stone paid nothing.
        assertTrue(out.contains("[chat] Mining: level 0, 1 of 500 XP"), out);
        // The gauge's reading powered the crafter, whose tally came out to the player; the kite only a
        // boss teaches is never crafted (CrafterBlock.getPotentialResults).
        assertTrue(out.contains("[inventory] slot 1: 1 Tally"), out);
        // The kite crafter was powered too, so no kite may appear anywhere in the output.
        assertFalse(out.contains("Membrane Kite"), out);
        // The catalyst's charge turned a block into sculk through the vein (SculkVeinBlock.attemptPlaceSculk).
        String timeline = Files.readString(dir.resolve("run/world/ultimateskyblock-timeline.jsonl"));
        // Timeline lines are matched as exact JSON text, so key order and spacing are part of the
        // check.
        assertTrue(timeline.contains("\"event\":\"machine_redstone_used\",\"what\":\"gauge:gold_block\""), timeline);
        assertTrue(timeline.contains("\"event\":\"turn_sculk\""), timeline);
    }
}
