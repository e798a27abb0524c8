// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, each registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Builds every listed block once, during class initialisation, by handing a Properties value with
 * its id set to a factory and registering the result in BuiltInRegistries.BLOCK under the
 * minecraft namespace. The copper helper and ByColor register several blocks each, and each
 * registered block gets its own Properties copy. Fields are created top to bottom, so
 * SUSPICIOUS_GRAVEL and SUSPICIOUS_SAND can pass the GRAVEL and SAND blocks declared just above
 * them.
 */
public final class Blocks {
    /**
     * The three air blocks here are plain Block instances with no air() flag, unlike Minecraft,
     * which builds them as AirBlock and marks their properties as air.
     */
    public static final Block AIR = register("air", Block::new, Properties.of().replaceable().noCollision().noLootTable());
    public static final Block CAVE_AIR = register("cave_air", Block::new, Properties.of().replaceable().noCollision().noLootTable());
    public static final Block VOID_AIR = register("void_air", Block::new, Properties.of().replaceable().noCollision().noLootTable());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block ANDESITE = register("andesite", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block ANVIL = register("anvil", AnvilBlock::new, Properties.of().strength(5.0F, 1200.0F));
    public static final Block BAMBOO = register("bamboo", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block BARREL = register("barrel", BarrelBlock::new, Properties.of().strength(2.5F));
    public static final Block BASALT = register("basalt", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block BEACON = register("beacon", BeaconBlock::new, Properties.of().strength(3.0F).lightLevel(s -> 15));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    /**
     * Beetroots, carrots and potatoes are all the generic CropBlock in this stub, unlike
     * Minecraft, which uses BeetrootBlock, CarrotBlock and PotatoBlock for them.
     */
    public static final Block BEETROOTS = register("beetroots", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block BELL = register("bell", BellBlock::new, Properties.of().strength(5.0F));
    public static final Block BIRCH_SAPLING = register("birch_sapling", p -> new SaplingBlock(TreeGrower.BIRCH, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block BLACKSTONE = register("blackstone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block BLAST_FURNACE = register("blast_furnace", FurnaceBlock::new, Properties.of().strength(3.5F));
    public static final Block BEEHIVE = register("beehive", BeehiveBlock::new, Properties.of().strength(0.6F));
    public static final Block BLUE_ICE = register("blue_ice", Block::new, Properties.of().strength(2.8F));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CACTUS = register("cactus", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CAKE = register("cake", Block::new, Properties.of().strength(0.5F));
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, Properties.of().strength(2.0F).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block CARROTS = register("carrots", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CAULDRON = register("cauldron", CauldronBlock::new, Properties.of().strength(2.0F));
    /**
     * Both filled cauldrons are anonymous AbstractCauldronBlock subclasses in this stub, unlike
     * Minecraft, which uses LayeredCauldronBlock for water and LavaCauldronBlock for lava.
     */
    public static final Block WATER_CAULDRON = register("water_cauldron", p -> new AbstractCauldronBlock(p) {}, Properties.of().strength(2.0F));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", p -> new AbstractCauldronBlock(p) {}, Properties.of().strength(2.0F).lightLevel(s -> 15));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", AnvilBlock::new, Properties.of().strength(5.0F, 1200.0F));
    public static final Block CHORUS_FLOWER = register("chorus_flower", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHORUS_PLANT = register("chorus_plant", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CINNABAR = register("cinnabar", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CLAY = register("clay", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block COAL_BLOCK = register("coal_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block COAL_ORE = register("coal_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block COMPARATOR = register("comparator", ComparatorBlock::new, Properties.of().instabreak());
    public static final Block COCOA = register("cocoa", CocoaBlock::new, Properties.of().randomTicks().strength(0.2F, 3.0F));
    /**
     * The requiresCorrectToolForDrops flag is lost, because ByColor registers each colour with
     * copy(properties), and copy does not carry it over; in Minecraft, concrete only drops when
     * mined with a pickaxe.
     */
    public static final ByColor CONCRETE = new ByColor("concrete", Properties.of().requiresCorrectToolForDrops().strength(1.8F));
    /**
     * copy drops requiresCorrectToolForDrops here too, and the plain and waxed stages share one
     * factory, so unwaxed stages are ordinary blocks in this stub, unlike Minecraft, where unwaxed
     * copper oxidises over time.
     */
    public static final WeatheringCopperCollection<Block> COPPER_BLOCK = copper("copper_block", Block::new, Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F));
    public static final Block COPPER_CHEST = register("copper_chest", CopperChestBlock::new, Properties.of().strength(3.0F, 6.0F));
    public static final WeatheringCopperCollection<Block> COPPER_LANTERN = copper("copper_lantern", LanternBlock::new, Properties.of().strength(3.5F).lightLevel(s -> 15));
    public static final Block COPPER_ORE = register("copper_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRAFTER = register("crafter", CrafterBlock::new, Properties.of().strength(1.5F, 3.5F));
    public static final Block CREAKING_HEART = register("creaking_heart", CreakingHeartBlock::new, Properties.of().strength(10.0F).randomTicks());
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", NetherFungusBlock::new, Properties.of().instabreak().noCollision());
    public static final Block CRIMSON_STEM = register("crimson_stem", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", AnvilBlock::new, Properties.of().strength(5.0F, 1200.0F));
    public static final Block DEAD_BRAIN_CORAL_BLOCK = register("dead_brain_coral_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEAD_BUBBLE_CORAL_BLOCK = register("dead_bubble_coral_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEAD_FIRE_CORAL_BLOCK = register("dead_fire_coral_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEAD_HORN_CORAL_BLOCK = register("dead_horn_coral_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEAD_TUBE_CORAL_BLOCK = register("dead_tube_coral_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DECORATED_POT = register("decorated_pot", DecoratedPotBlock::new, Properties.of().strength(0.0F, 0.0F));
    public static final Block DEEPSLATE = register("deepslate", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DIAMOND_BLOCK = register("diamond_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block DIORITE = register("diorite", Block::new, Properties.of().strength(1.5F, 6.0F));
    /**
     * Dirt, like many plain Block entries in this stub, gets strength 1.5 and resistance 6.0,
     * unlike Minecraft, where dirt has strength 0.5.
     */
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DRAGON_EGG = register("dragon_egg", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DRIED_GHAST = register("dried_ghast", DriedGhastBlock::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block EMERALD_BLOCK = register("emerald_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block EMERALD_ORE = register("emerald_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block END_PORTAL = register("end_portal", EndPortalBlock::new, Properties.of().noCollision().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", EndPortalFrameBlock::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block END_ROD = register("end_rod", Block::new, Properties.of().instabreak().noOcclusion().lightLevel(s -> 14));
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new, Properties.of().randomTicks().strength(0.6F));
    public static final Block FLETCHING_TABLE = register("fletching_table", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block FLOWER_POT = register("flower_pot", FlowerPotBlock::new, Properties.of().instabreak().noOcclusion());
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, Properties.of().strength(3.5F));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(0.3F).noOcclusion());
    public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().strength(0.3F).lightLevel(s -> 15));
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GOLD_ORE = register("gold_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block GRANITE = register("granite", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GRAVEL = register("gravel", FallingBlock::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", p -> new BrushableBlock(GRAVEL, p), Properties.of().strength(0.25F).noLootTable());
    public static final Block HEAVY_CORE = register("heavy_core", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block HOPPER = register("hopper", HopperBlock::new, Properties.of().strength(3.0F, 4.8F));
    public static final Block IRON_BLOCK = register("iron_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block IRON_ORE = register("iron_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block KELP = register("kelp", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block KELP_PLANT = register("kelp_plant", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block LAPIS_BLOCK = register("lapis_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block LAPIS_ORE = register("lapis_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().replaceable().noCollision().noLootTable().lightLevel(s -> 15));
    public static final Block LANTERN = register("lantern", LanternBlock::new, Properties.of().requiresCorrectToolForDrops().strength(3.5F).noOcclusion().lightLevel(s -> 15));
    public static final Block LEVER = register("lever", LeverBlock::new, Properties.of().noCollision().strength(0.5F));
    public static final Block LECTERN = register("lectern", LecternBlock::new, Properties.of().strength(2.5F));
    public static final Block LIGHT = register("light", Block::new, Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().lightLevel(s -> 15));
    public static final Block LODESTONE = register("lodestone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MANGROVE_LOG = register("mangrove_log", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MELON = register("melon", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MOVING_PISTON = register("moving_piston", Block::new, Properties.of().strength(-1.0F).noOcclusion().noLootTable());
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHERITE_BLOCK = register("netherite_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHERRACK = register("netherrack", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, Properties.of().noCollision().strength(-1.0F).noLootTable());
    public static final Block NETHER_BRICKS = register("nether_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block NETHER_WART = register("nether_wart", NetherWartBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().strength(0.2F).randomTicks().noOcclusion());
    public static final Block OAK_LOG = register("oak_log", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block OAK_SHELF = register("oak_shelf", ShelfBlock::new, Properties.of().strength(2.0F, 3.0F));
    public static final Block PALE_MOSS_BLOCK = register("pale_moss_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block PALE_OAK_SAPLING = register("pale_oak_sapling", p -> new SaplingBlock(TreeGrower.PALE_OAK, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block PISTON = register("piston", p -> new net.minecraft.world.level.block.piston.PistonBaseBlock(false, p), Properties.of().strength(1.5F));
    public static final Block STICKY_PISTON = register("sticky_piston", p -> new net.minecraft.world.level.block.piston.PistonBaseBlock(true, p), Properties.of().strength(1.5F));
    public static final Block PISTON_HEAD = register("piston_head", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", PointedDripstoneBlock::new, Properties.of().strength(1.5F, 3.0F).randomTicks().noOcclusion());
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block POTATOES = register("potatoes", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block POWDER_SNOW = register("powder_snow", PowderSnowBlock::new, Properties.of().strength(0.25F).noCollision().noLootTable());
    public static final Block PUMPKIN = register("pumpkin", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block REDSTONE_ORE = register("redstone_ore", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block RED_MUSHROOM = register("red_mushroom", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block RESIN_CLUMP = register("resin_clump", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SAND = register("sand", FallingBlock::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", p -> new BrushableBlock(SAND, p), Properties.of().strength(0.25F).noLootTable());
    public static final Block SANDSTONE = register("sandstone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, Properties.of().strength(1.0F).lightLevel(s -> 15));
    public static final Block SHULKER_BOX = register("shulker_box", ShulkerBoxBlock::new, Properties.of().strength(2.0F).noOcclusion());
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SMOKER = register("smoker", SmokerBlock::new, Properties.of().strength(3.5F));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SOUL_SAND = register("soul_sand", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SOUL_LANTERN = register("soul_lantern", LanternBlock::new, Properties.of().requiresCorrectToolForDrops().strength(3.5F).noOcclusion().lightLevel(s -> 10));
    public static final Block SPAWNER = register("spawner", SpawnerBlock::new, Properties.of().requiresCorrectToolForDrops().strength(5.0F).noOcclusion());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block STONE = register("stone", Block::new, Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block STRAW_BED = register("straw_bed", BedBlock::new, Properties.of().strength(0.2F).noOcclusion());
    public static final Block SUGAR_CANE = register("sugar_cane", SugarCaneBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block SCULK = register("sculk", Block::new, Properties.of().strength(0.2F));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", SculkCatalystBlock::new, Properties.of().strength(3.0F));
    public static final Block SCULK_VEIN = register("sculk_vein", SculkVeinBlock::new, Properties.of().noCollision().strength(0.2F));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, Properties.of().strength(0.3F).lightLevel(s -> 15));
    public static final Block SULFUR = register("sulfur", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", SweetBerryBushBlock::new, Properties.of().randomTicks().noCollision());
    public static final Block TERRACOTTA = register("terracotta", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block TRIAL_SPAWNER = register("trial_spawner", TrialSpawnerBlock::new, Properties.of().strength(50.0F).noOcclusion());
    public static final Block TNT = register("tnt", TntBlock::new, Properties.of().instabreak());
    /**
     * The torch is a plain Block in this stub, unlike Minecraft, which builds it as a TorchBlock.
     */
    public static final Block TORCH = register("torch", Block::new, Properties.of().noCollision().instabreak().lightLevel(s -> 14));
    public static final Block TUFF = register("tuff", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block WARPED_FUNGUS = register("warped_fungus", NetherFungusBlock::new, Properties.of().instabreak().noCollision());
    public static final Block WARPED_STEM = register("warped_stem", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().replaceable().noCollision().noLootTable());
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final ByColor WOOL = new ByColor("wool", Properties.of().strength(0.8F));

    public static final Block ACACIA_LOG = register("acacia_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block BIRCH_LOG = register("birch_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block CHERRY_LOG = register("cherry_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block DARK_OAK_LOG = register("dark_oak_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block JUNGLE_LOG = register("jungle_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block PALE_OAK_LOG = register("pale_oak_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block SPRUCE_LOG = register("spruce_log", Block::new, Properties.of().strength(2.0F).ignitedByLava());
    public static final Block ACACIA_SAPLING = register("acacia_sapling", p -> new SaplingBlock(TreeGrower.ACACIA, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block CHERRY_SAPLING = register("cherry_sapling", p -> new SaplingBlock(TreeGrower.CHERRY, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", p -> new SaplingBlock(TreeGrower.DARK_OAK, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", p -> new SaplingBlock(TreeGrower.JUNGLE, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block OAK_SAPLING = register("oak_sapling", p -> new SaplingBlock(TreeGrower.OAK, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", p -> new SaplingBlock(TreeGrower.SPRUCE, p), Properties.of().noCollision().randomTicks().instabreak());
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", MangrovePropaguleBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    /** The sixteen beds, one per dye colour. */
    public static final ByColor BED = new ByColor("bed", BedBlock::new, Properties.of().strength(0.2F).noOcclusion());
    public static final Block BRICKS = register("bricks", Block::new, Properties.of().strength(2.0F, 6.0F));
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new, Properties.of().strength(2.5F).ignitedByLava());
    public static final Block MUD = register("mud", Block::new, Properties.of().strength(0.5F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F));
    public static final Block PODZOL = register("podzol", Block::new, Properties.of().strength(0.5F));
    public static final Block PRISMARINE = register("prismarine", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", EnchantingTableBlock::new, Properties.of().requiresCorrectToolForDrops().strength(5.0F, 1200.0F));
    public static final Block GRINDSTONE = register("grindstone", GrindstoneBlock::new, Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F));
    public static final Block OAK_DOOR = register("oak_door", Block::new, Properties.of().strength(3.0F).noOcclusion());
    /** The sixteen wall banners, one per dye colour. */
    public static final ByColor WALL_BANNER = new ByColor("wall_banner", WallBannerBlock::new, Properties.of().strength(1.0F).noCollision());
    private Blocks() {}

    public static Block register(ResourceKey<Block> key, Function<Properties, Block> factory, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        return register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), factory, properties);
    }

    /** The four weathering stages of a copper block and their waxed forms. */
    private static WeatheringCopperCollection<Block> copper(String name, Function<Properties, Block> factory, Properties properties) {
        String[] prefixes = {"", "exposed_", "weathered_", "oxidized_"};
        Block[] plain = new Block[4];
        Block[] waxed = new Block[4];
        for (int i = 0; i < 4; i++) {
            plain[i] = register(prefixes[i] + name, factory, copy(properties));
            waxed[i] = register("waxed_" + prefixes[i] + name, factory, copy(properties));
        }
        return new WeatheringCopperCollection<>(
                new WeatheringCopperCollection.Stages<>(plain[0], plain[1], plain[2], plain[3]),
                new WeatheringCopperCollection.Stages<>(waxed[0], waxed[1], waxed[2], waxed[3]));
    }

    /**
     * Only map colour, strength, resistance, light emission, collision and occlusion are carried
     * over; requiresCorrectToolForDrops, randomTicks, noLootTable, replaceable and ignitedByLava
     * set on the source are not, so every block made by copper() or ByColor lacks them.
     */
    private static Properties copy(Properties p) {
        Properties c = Properties.of().mapColor(p.mapColor()).strength(p.destroyTime(), p.explosionResistance())
                .lightLevel(p::lightEmission);
        if (!p.hasCollision()) c.noCollision();
        if (!p.canOcclude()) c.noOcclusion();
        return c;
    }

    /** One block per dye colour. */
    public static final class ByColor {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        ByColor(String suffix, Properties properties) {
            this(suffix, Block::new, properties);
        }

        ByColor(String suffix, Function<Properties, Block> factory, Properties properties) {
            for (DyeColor color : DyeColor.values()) {
                blocks.put(color, register(color.getName() + "_" + suffix, factory, copy(properties)));
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }

        public Block gray() {
            return pick(DyeColor.GRAY);
        }

        public Block brown() {
            return pick(DyeColor.BROWN);
        }
    }
}
