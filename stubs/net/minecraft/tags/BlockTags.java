// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the vanilla Block tags the mod names.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Binds fixed lists of vanilla block ids to the tags when the class loads, whereas the game's
 * BlockTags only declares keys and its data packs fill them. Each list here holds fewer blocks
 * than the game's tag, so a membership test can be false where the game's would be true.
 */
public final class BlockTags {
    public static final TagKey<Block> ANVIL = create("anvil");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> DOES_NOT_BLOCK_HOPPERS = create("does_not_block_hoppers");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> OVERWORLD_NATURAL_LOGS = create("overworld_natural_logs");
    public static final TagKey<Block> PALE_OAK_LOGS = create("pale_oak_logs");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> SUPPORTS_SUGAR_CANE = create("supports_sugar_cane");
    public static final TagKey<Block> TURNS_INTO_FARMLAND = create("turns_into_farmland");
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks");

    static {
        // The vanilla members, bound by block id as a loaded tag file would; ids with no block registered are skipped.
        loadBlocks();
        bind(LOGS, "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log", "oak_wood", "spruce_wood", "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood", "mangrove_wood", "cherry_wood", "pale_oak_wood", "stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_jungle_log", "stripped_acacia_log", "stripped_dark_oak_log", "stripped_mangrove_log", "stripped_cherry_log", "stripped_pale_oak_log", "stripped_oak_wood", "stripped_spruce_wood", "stripped_birch_wood", "stripped_jungle_wood", "stripped_acacia_wood", "stripped_dark_oak_wood", "stripped_mangrove_wood", "stripped_cherry_wood", "stripped_pale_oak_wood", "crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae");
        bind(OVERWORLD_NATURAL_LOGS, "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log");
        bind(PALE_OAK_LOGS, "pale_oak_log", "pale_oak_wood", "stripped_pale_oak_log", "stripped_pale_oak_wood");
        bind(LEAVES, "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "pale_oak_leaves", "azalea_leaves", "flowering_azalea_leaves");
        bind(SAPLINGS, "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "pale_oak_sapling", "mangrove_propagule", "azalea", "flowering_azalea");
        bind(FENCES, "oak_fence", "spruce_fence", "birch_fence", "jungle_fence", "acacia_fence", "dark_oak_fence", "mangrove_fence", "cherry_fence", "pale_oak_fence", "crimson_fence", "warped_fence", "bamboo_fence", "nether_brick_fence");
        bind(BEDS, "white_bed", "orange_bed", "magenta_bed", "light_blue_bed", "yellow_bed", "lime_bed", "pink_bed", "gray_bed", "light_gray_bed", "cyan_bed", "purple_bed", "blue_bed", "brown_bed", "green_bed", "red_bed", "black_bed");
        bind(CROPS, "wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop");
        bind(CAMPFIRES, "campfire", "soul_campfire");
        // The doors tag gets only oak_door here and is kept in no field, unlike the game's tag,
        // which holds every door.
        bind(create("doors"), "oak_door");
        bind(ANVIL, "anvil", "chipped_anvil", "damaged_anvil");
        bind(WART_BLOCKS, "nether_wart_block", "warped_wart_block");
        // This is a selection of pickaxe blocks; many blocks the game's tag holds are not listed,
        // so they are not pickaxe-mineable in this stub.
        bind(MINEABLE_WITH_PICKAXE, "stone", "cobblestone", "cobbled_deepslate", "deepslate", "mossy_cobblestone", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "andesite", "diorite", "granite", "tuff", "calcite", "basalt", "smooth_basalt", "blackstone", "gilded_blackstone", "netherrack", "nether_bricks", "end_stone", "sandstone", "red_sandstone", "terracotta", "obsidian", "crying_obsidian", "ancient_debris", "coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore", "lapis_ore", "diamond_ore", "emerald_ore", "nether_gold_ore", "nether_quartz_ore", "deepslate_coal_ore", "deepslate_iron_ore", "deepslate_copper_ore", "deepslate_gold_ore", "deepslate_redstone_ore", "deepslate_lapis_ore", "deepslate_diamond_ore", "deepslate_emerald_ore", "coal_block", "iron_block", "gold_block", "diamond_block", "emerald_block", "netherite_block", "redstone_block", "lapis_block", "quartz_block", "amethyst_block", "budding_amethyst", "amethyst_cluster", "copper_block", "anvil", "chipped_anvil", "damaged_anvil", "furnace", "blast_furnace", "smoker", "hopper", "cauldron", "lantern", "soul_lantern", "bell", "lodestone", "pointed_dripstone", "dripstone_block", "spawner", "trial_spawner", "brewing_stand", "deepslate_bricks", "deepslate_tiles", "cracked_deepslate_bricks", "cracked_deepslate_tiles", "heavy_core");
        bind(MINEABLE_WITH_AXE, "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log", "oak_wood", "spruce_wood", "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood", "mangrove_wood", "cherry_wood", "pale_oak_wood", "stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_jungle_log", "stripped_acacia_log", "stripped_dark_oak_log", "stripped_mangrove_log", "stripped_cherry_log", "stripped_pale_oak_log", "stripped_oak_wood", "stripped_spruce_wood", "stripped_birch_wood", "stripped_jungle_wood", "stripped_acacia_wood", "stripped_dark_oak_wood", "stripped_mangrove_wood", "stripped_cherry_wood", "stripped_pale_oak_wood", "crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae", "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks", "mangrove_planks", "cherry_planks", "pale_oak_planks", "crimson_planks", "warped_planks", "bamboo_planks", "chest", "barrel", "composter", "lectern", "crafting_table", "fletching_table", "cartography_table", "smithing_table", "bamboo", "pumpkin", "melon", "brown_mushroom_block", "red_mushroom_block", "mushroom_stem", "campfire", "soul_campfire", "creaking_heart");
        bind(MINEABLE_WITH_SHOVEL, "dirt", "grass_block", "coarse_dirt", "podzol", "rooted_dirt", "mud", "sand", "red_sand", "gravel", "clay", "farmland", "dirt_path", "soul_sand", "soul_soil", "snow", "snow_block", "mycelium");
        bind(TURNS_INTO_FARMLAND, "dirt", "grass_block", "dirt_path", "coarse_dirt", "rooted_dirt");
        bind(SUPPORTS_SUGAR_CANE, "dirt", "grass_block", "coarse_dirt", "podzol", "rooted_dirt", "mud", "moss_block", "pale_moss_block", "mycelium", "sand", "red_sand", "suspicious_sand");
        bind(REPLACEABLE_BY_TREES, "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "pale_oak_leaves", "azalea_leaves", "flowering_azalea_leaves", "short_grass", "tall_grass", "fern", "large_fern", "vine", "dead_bush", "water", "glow_lichen", "hanging_roots", "seagrass", "tall_seagrass", "pale_hanging_moss");
        bind(DOES_NOT_BLOCK_HOPPERS, "beehive", "bee_nest");
        // The conventional "c:" ore tags (filled by Fabric API's data pack in the game).
        bind(conventional("ores/gold"), "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
        bind(conventional("ores/diamond"), "diamond_ore", "deepslate_diamond_ore");
        bind(conventional("ores/emerald"), "emerald_ore", "deepslate_emerald_ore");
        bind(conventional("ores/netherite_scrap"), "ancient_debris");
    }

    private BlockTags() {
    }

    /** Makes sure the vanilla blocks are registered before their ids are looked up. */
    private static void loadBlocks() {
        try {
            // Loading Blocks first registers the vanilla blocks; without it, the lookups in bind
            // would find nothing and every tag would be bound empty.
            Class.forName("net.minecraft.world.level.block.Blocks");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(TagKey<Block> tag, String... ids) {
        List<Holder<Block>> holders = new ArrayList<>();
        for (String id : ids) {
            // An id with no registered block is dropped silently, so a missing block only makes
            // its tag smaller.
            BuiltInRegistries.BLOCK.get(Identifier.withDefaultNamespace(id)).ifPresent(holders::add);
        }
        BuiltInRegistries.BLOCK.bindTag(tag, holders);
    }

    private static TagKey<Block> conventional(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path));
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
