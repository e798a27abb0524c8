// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, each a real, registered Item.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.item.component.OminousBottleAmplifier;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.WeatheringCopperCollection;

/**
 * Each item is registered in BuiltInRegistries.ITEM under its vanilla id. Block items find their
 * block by the same id in BuiltInRegistries.BLOCK when first asked.
 */
public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item BOWL = register("bowl", Item::new, new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE));
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item APPLE = register("apple", Item::new, new Item.Properties().food(new FoodProperties(4, 2.4F, false)));
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
    public static final Item AZALEA = registerBlockItem("azalea", "azalea", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item BAMBOO = registerBlockItem("bamboo", "bamboo", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item BARREL = registerBlockItem("barrel", "barrel", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item BEETROOT = register("beetroot", Item::new, new Item.Properties().food(new FoodProperties(1, 1.2F, false)));
    public static final Item BEETROOT_SEEDS = registerBlockItem("beetroot_seeds", "beetroots", new Item.Properties());
    public static final Item BELL = registerBlockItem("bell", "bell", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item BIRCH_SAPLING = registerBlockItem("birch_sapling", "birch_sapling", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item BEACON = registerBlockItem("beacon", "beacon", new Item.Properties().rarity(Rarity.RARE).useBlockDescriptionPrefix());
    public static final Item BLAZE_ROD = register("blaze_rod", Item::new, new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE));
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item BOOK = register("book", Item::new, new Item.Properties().enchantable(1));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384).component(DataComponents.COOKING_FUEL, Unit.INSTANCE).enchantable(1));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties().food(new FoodProperties(5, 6.0F, false)));
    public static final Item BREWING_STAND = registerBlockItem("brewing_stand", "brewing_stand", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item BRICK = register("brick", Item::new, new Item.Properties());
    public static final Item BRUSH = register("brush", BrushItem::new, new Item.Properties().durability(64).enchantable(1));
    /**
     * A plain Item with no bundle contents component, unlike the vanilla bundle, which is a
     * BundleItem that can hold other items.
     */
    public static final Item BUNDLE = register("bundle", Item::new, new Item.Properties().stacksTo(1));
    public static final Item CACTUS = registerBlockItem("cactus", "cactus", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CAKE = registerBlockItem("cake", "cake", new Item.Properties().stacksTo(1).useBlockDescriptionPrefix());
    public static final Item CARROT = registerBlockItem("carrot", "carrots", new Item.Properties().food(new FoodProperties(3, 3.6F, false)));
    public static final Item CAULDRON = registerBlockItem("cauldron", "cauldron", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE));
    public static final Item CHERRY_SAPLING = registerBlockItem("cherry_sapling", "cherry_sapling", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item CHEST = registerBlockItem("chest", "chest", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    /**
     * Only the food values are set here; vanilla chorus fruit also teleports the eater at random,
     * which this stub leaves out.
     */
    public static final Item CHORUS_FRUIT = register("chorus_fruit", Item::new, new Item.Properties().food(new FoodProperties(4, 2.4F, true)));
    public static final Item CLAY = registerBlockItem("clay", "clay", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CLAY_BALL = register("clay_ball", Item::new, new Item.Properties());
    public static final Item CLOCK = register("clock", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE));
    public static final Item COAL_BLOCK = registerBlockItem("coal_block", "coal_block", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item COBBLED_DEEPSLATE = registerBlockItem("cobbled_deepslate", "cobbled_deepslate", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item COBBLESTONE = registerBlockItem("cobblestone", "cobblestone", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item COCOA_BEANS = registerBlockItem("cocoa_beans", "cocoa", new Item.Properties());
    public static final Item COMPARATOR = registerBlockItem("comparator", "comparator", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's CompassItem, so using it on a lodestone does not bind it
     * there.
     */
    public static final Item COMPASS = register("compass", Item::new, new Item.Properties());
    public static final Item COMPOSTER = registerBlockItem("composter", "composter", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item CONDUIT = registerBlockItem("conduit", "conduit", new Item.Properties().rarity(Rarity.UNCOMMON).useBlockDescriptionPrefix());
    public static final Item COOKED_COD = register("cooked_cod", Item::new, new Item.Properties().food(new FoodProperties(5, 6.0F, false)));
    public static final Item COOKED_SALMON = register("cooked_salmon", Item::new, new Item.Properties().food(new FoodProperties(6, 9.6F, false)));
    public static final Item COPPER_CHEST = registerBlockItem("copper_chest", "copper_chest", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item COPPER_INGOT = register("copper_ingot", Item::new, new Item.Properties());
    public static final Item COPPER_TORCH = registerBlockItem("copper_torch", "copper_torch", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CRAFTER = registerBlockItem("crafter", "crafter", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CREEPER_HEAD = registerBlockItem("creeper_head", "creeper_head", new Item.Properties().rarity(Rarity.UNCOMMON).equippable(EquipmentSlot.HEAD).useBlockDescriptionPrefix());
    public static final Item CRIMSON_FUNGUS = registerBlockItem("crimson_fungus", "crimson_fungus", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465).component(DataComponents.COOKING_FUEL, Unit.INSTANCE).component(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).enchantable(1));
    public static final Item CRYING_OBSIDIAN = registerBlockItem("crying_obsidian", "crying_obsidian", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DARK_OAK_SAPLING = registerBlockItem("dark_oak_sapling", "dark_oak_sapling", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item DECORATED_POT = registerBlockItem("decorated_pot", "decorated_pot", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item DIAMOND_BLOCK = registerBlockItem("diamond_block", "diamond_block", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's AxeItem, so using it on a log does not strip it; the iron and
     * netherite axes below are the same.
     */
    public static final Item DIAMOND_AXE = register("diamond_axe", Item::new, new Item.Properties().axe(ToolMaterial.DIAMOND, 5.0F, -3.0F).enchantable(1));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", Item::new, new Item.Properties().pickaxe(ToolMaterial.DIAMOND, 1.0F, -2.8F).enchantable(1));
    /**
     * A plain Item, unlike vanilla's ShovelItem, so using it on grass makes no path; the netherite
     * shovel below is the same.
     */
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", Item::new, shovel(ToolMaterial.DIAMOND));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().sword(ToolMaterial.DIAMOND, 3.0F, -2.4F).enchantable(1));
    public static final Item DRAGON_EGG = registerBlockItem("dragon_egg", "dragon_egg", new Item.Properties().rarity(Rarity.EPIC).useBlockDescriptionPrefix());
    public static final Item DRAGON_HEAD = registerBlockItem("dragon_head", "dragon_head", new Item.Properties().rarity(Rarity.EPIC).equippable(EquipmentSlot.HEAD).useBlockDescriptionPrefix());
    public static final Item DRIED_GHAST = registerBlockItem("dried_ghast", "dried_ghast", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DRIED_KELP_BLOCK = registerBlockItem("dried_kelp_block", "dried_kelp_block", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    /**
     * Vanilla's enchanted book also carries an empty stored-enchantments component and a forced
     * glint, neither of which is set here.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    public static final Item EMERALD_BLOCK = registerBlockItem("emerald_block", "emerald_block", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * Only the food values are set here, whereas in vanilla eating this apple, and the plain
     * golden apple, also grants potion effects.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", Item::new, new Item.Properties().food(new FoodProperties(4, 9.6F, true)).rarity(Rarity.EPIC));
    public static final Item ENCHANTING_TABLE = registerBlockItem("enchanting_table", "enchanting_table", new Item.Properties().rarity(Rarity.UNCOMMON).useBlockDescriptionPrefix());
    public static final Item END_ROD = registerBlockItem("end_rod", "end_rod", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's ExperienceBottleItem, so using it throws nothing.
     */
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", Item::new, new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    public static final Item FILLED_MAP = register("filled_map", MapItem::new, new Item.Properties());
    /**
     * A plain Item, unlike vanilla's FireworkRocketItem, so using it launches no rocket and gives
     * no elytra boost.
     */
    public static final Item FIREWORK_ROCKET = register("firework_rocket", Item::new, new Item.Properties());
    /**
     * A plain Item, unlike vanilla's FireChargeItem, so using it on a block lights no fire.
     */
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new, new Item.Properties());
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Item.Properties().durability(64).component(DataComponents.COOKING_FUEL, Unit.INSTANCE).enchantable(1));
    public static final Item FLINT = register("flint", Item::new, new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", FlintAndSteelItem::new, new Item.Properties().durability(64).enchantable(1));
    public static final Item FLOWERING_AZALEA = registerBlockItem("flowering_azalea", "flowering_azalea", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item FLOWER_POT = registerBlockItem("flower_pot", "flower_pot", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GHAST_TEAR = register("ghast_tear", Item::new, new Item.Properties());
    public static final Item GLASS = registerBlockItem("glass", "glass", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's BottleItem, so using it at water does not fill it.
     */
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, new Item.Properties());
    public static final Item GLOWSTONE = registerBlockItem("glowstone", "glowstone", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GLOW_BERRIES = registerBlockItem("glow_berries", "cave_vines", new Item.Properties().food(new FoodProperties(2, 0.4F, false)));
    /**
     * A plain Item, unlike vanilla's GlowInkSacItem, so using it on a sign does not make the text
     * glow.
     */
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", Item::new, new Item.Properties());
    /**
     * A plain Item, unlike vanilla's InstrumentItem, so it carries no instrument and plays no
     * sound.
     */
    public static final Item GOAT_HORN = register("goat_horn", Item::new, new Item.Properties().stacksTo(1));
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, new Item.Properties().food(new FoodProperties(4, 9.6F, true)).rarity(Rarity.RARE));
    public static final Item GOLD_BLOCK = registerBlockItem("gold_block", "gold_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GRAVEL = registerBlockItem("gravel", "gravel", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GRINDSTONE = registerBlockItem("grindstone", "grindstone", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GUNPOWDER = register("gunpowder", Item::new, new Item.Properties());
    public static final Item HAY_BLOCK = registerBlockItem("hay_block", "hay_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", Item::new, new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item HOPPER = registerBlockItem("hopper", "hopper", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CAMPFIRE = registerBlockItem("campfire", "campfire", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item FURNACE = registerBlockItem("furnace", "furnace", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SMOKER = registerBlockItem("smoker", "smoker", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item ICE = registerBlockItem("ice", "ice", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's InkSacItem, so using it on a sign does nothing.
     */
    public static final Item INK_SAC = register("ink_sac", Item::new, new Item.Properties());
    public static final Item IRON_AXE = register("iron_axe", Item::new, new Item.Properties().axe(ToolMaterial.IRON, 6.0F, -3.1F).enchantable(1));
    public static final Item IRON_BARS = registerBlockItem("iron_bars", "iron_bars", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item IRON_BLOCK = registerBlockItem("iron_block", "iron_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item IRON_CHAIN = registerBlockItem("iron_chain", "iron_chain", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().pickaxe(ToolMaterial.IRON, 1.0F, -2.8F).enchantable(1));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F).enchantable(1));
    public static final Item JUNGLE_SAPLING = registerBlockItem("jungle_sapling", "jungle_sapling", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's KnowledgeBookItem, so using it unlocks no recipes.
     */
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final Item LANTERN = registerBlockItem("lantern", "lantern", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, p), new Item.Properties().stacksTo(1).component(DataComponents.COOKING_FUEL, Unit.INSTANCE).craftRemainder(BUCKET));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(net.minecraft.world.level.material.Fluids.WATER, p), new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    /**
     * A plain Item, unlike vanilla's LeadItem, so using it on a fence ties nothing there.
     */
    public static final Item LEAD = register("lead", Item::new, new Item.Properties());
    public static final Item LEATHER_HELMET = register("leather_helmet", Item::new, new Item.Properties().durability(55).equippable(EquipmentSlot.HEAD).enchantable(1));
    public static final Item LECTERN = registerBlockItem("lectern", "lectern", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item LILY_PAD = registerBlockItem("lily_pad", "lily_pad", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item LODESTONE = registerBlockItem("lodestone", "lodestone", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's MaceItem, so a hit after a fall gets no extra smash damage.
     */
    public static final Item MACE = register("mace", Item::new, new Item.Properties().durability(500).rarity(Rarity.EPIC).component(DataComponents.WEAPON, new Weapon(1)).enchantable(1));
    public static final Item MAGMA_CREAM = register("magma_cream", Item::new, new Item.Properties());
    public static final Item MANGROVE_PROPAGULE = registerBlockItem("mangrove_propagule", "mangrove_propagule", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item MELON_SEEDS = registerBlockItem("melon_seeds", "melon_stem", new Item.Properties());
    public static final Item MELON_SLICE = register("melon_slice", Item::new, new Item.Properties().food(new FoodProperties(2, 1.2F, false)));
    public static final Item MOSSY_COBBLESTONE = registerBlockItem("mossy_cobblestone", "mossy_cobblestone", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item MUDDY_MANGROVE_ROOTS = registerBlockItem("muddy_mangrove_roots", "muddy_mangrove_roots", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * None of the discs carries the jukebox-playable component that vanilla sets, so a jukebox
     * finds no song on them.
     */
    public static final Item MUSIC_DISC_11 = register("music_disc_11", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_13 = register("music_disc_13", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_BLOCKS = register("music_disc_blocks", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_CHIRP = register("music_disc_chirp", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_FAR = register("music_disc_far", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_MALL = register("music_disc_mall", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_MELLOHI = register("music_disc_mellohi", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_STAL = register("music_disc_stal", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_STRAD = register("music_disc_strad", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_WAIT = register("music_disc_wait", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_WARD = register("music_disc_ward", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /**
     * A plain Item, unlike vanilla's NameTagItem, so using it on a mob names nothing.
     */
    public static final Item NAME_TAG = register("name_tag", Item::new, new Item.Properties());
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", Item::new, new Item.Properties());
    public static final Item NETHERITE_BLOCK = registerBlockItem("netherite_block", "netherite_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item NETHERITE_AXE = register("netherite_axe", Item::new, new Item.Properties().axe(ToolMaterial.NETHERITE, 5.0F, -3.0F).enchantable(1).fireResistant());
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", Item::new, new Item.Properties().pickaxe(ToolMaterial.NETHERITE, 1.0F, -2.8F).enchantable(1).fireResistant());
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", Item::new, shovel(ToolMaterial.NETHERITE).fireResistant());
    public static final Item NETHERITE_SWORD = register("netherite_sword", Item::new, new Item.Properties().sword(ToolMaterial.NETHERITE, 3.0F, -2.4F).enchantable(1).fireResistant());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", Item::new, new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item NETHER_WART = registerBlockItem("nether_wart", "nether_wart", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item NETHER_WART_BLOCK = registerBlockItem("nether_wart_block", "nether_wart_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item OAK_LOG = registerBlockItem("oak_log", "oak_log", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item OAK_PLANKS = registerBlockItem("oak_planks", "oak_planks", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item OAK_SAPLING = registerBlockItem("oak_sapling", "oak_sapling", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item OMINOUS_BOTTLE = register("ominous_bottle", Item::new, new Item.Properties().rarity(Rarity.UNCOMMON).component(DataComponents.OMINOUS_BOTTLE_AMPLIFIER, new OminousBottleAmplifier(0)));
    public static final Item PALE_OAK_SAPLING = registerBlockItem("pale_oak_sapling", "pale_oak_sapling", new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE).useBlockDescriptionPrefix());
    public static final Item PAPER = register("paper", Item::new, new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", Item::new, new Item.Properties());
    public static final Item PIGLIN_HEAD = registerBlockItem("piglin_head", "piglin_head", new Item.Properties().rarity(Rarity.UNCOMMON).equippable(EquipmentSlot.HEAD).useBlockDescriptionPrefix());
    public static final Item PITCHER_POD = registerBlockItem("pitcher_pod", "pitcher_crop", new Item.Properties());
    public static final Item POINTED_DRIPSTONE = registerBlockItem("pointed_dripstone", "pointed_dripstone", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * Only the food values are set here; vanilla gives a 60 percent chance of poison when this is
     * eaten.
     */
    public static final Item POISONOUS_POTATO = register("poisonous_potato", Item::new, new Item.Properties().food(new FoodProperties(2, 1.2F, false)));
    public static final Item POPPED_CHORUS_FRUIT = register("popped_chorus_fruit", Item::new, new Item.Properties());
    public static final Item POTATO = registerBlockItem("potato", "potatoes", new Item.Properties().food(new FoodProperties(1, 0.6F, false)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", Item::new, new Item.Properties().food(new FoodProperties(8, 4.8F, false)));
    public static final Item PUMPKIN_SEEDS = registerBlockItem("pumpkin_seeds", "pumpkin_stem", new Item.Properties());
    public static final Item RABBIT_STEW = register("rabbit_stew", Item::new, new Item.Properties().stacksTo(1).food(new FoodProperties(10, 12.0F, false)).component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStackTemplate(BOWL))));
    public static final Item RECOVERY_COMPASS = register("recovery_compass", Item::new, new Item.Properties());
    public static final Item REDSTONE = registerBlockItem("redstone", "redstone_wire", new Item.Properties());
    public static final Item RESIN_CLUMP = register("resin_clump", Item::new, new Item.Properties());
    /**
     * Only the food values are set here; vanilla gives an 80 percent chance of hunger when this is
     * eaten.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", Item::new, new Item.Properties().food(new FoodProperties(4, 0.8F, false)));
    public static final Item SAND = registerBlockItem("sand", "sand", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SEA_LANTERN = registerBlockItem("sea_lantern", "sea_lantern", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().durability(336)
            .component(DataComponents.BLOCKS_ATTACKS, new net.minecraft.world.item.component.BlocksAttacks(0.25F, 1.0F)));
    /**
     * The tool rule list is empty and the item is a plain Item, whereas vanilla shears are a
     * ShearsItem whose rules speed up mining cobwebs, leaves, wool and similar blocks.
     */
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238).component(DataComponents.TOOL, new Tool(List.of(), 1.0F, 1, true)).enchantable(1));
    public static final Item SKELETON_SKULL = registerBlockItem("skeleton_skull", "skeleton_skull", new Item.Properties().rarity(Rarity.UNCOMMON).equippable(EquipmentSlot.HEAD).useBlockDescriptionPrefix());
    public static final Item SKULL_BANNER_PATTERN = register("skull_banner_pattern", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item SLIME_BALL = register("slime_ball", Item::new, new Item.Properties());
    public static final Item SMITHING_TABLE = registerBlockItem("smithing_table", "smithing_table", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's SnowballItem, so using it throws nothing.
     */
    public static final Item SNOWBALL = register("snowball", Item::new, new Item.Properties().stacksTo(16));
    public static final Item SOUL_CAMPFIRE = registerBlockItem("soul_campfire", "soul_campfire", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SOUL_LANTERN = registerBlockItem("soul_lantern", "soul_lantern", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SOUL_TORCH = registerBlockItem("soul_torch", "soul_torch", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * Only the food values are set here; in vanilla eating a spider eye always poisons.
     */
    public static final Item SPIDER_EYE = register("spider_eye", Item::new, new Item.Properties().food(new FoodProperties(2, 3.2F, false)));
    /**
     * A plain Item, unlike vanilla's SpyglassItem, so using it gives no zoom.
     */
    public static final Item SPYGLASS = register("spyglass", Item::new, new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", Item::new, new Item.Properties().component(DataComponents.COOKING_FUEL, Unit.INSTANCE));
    public static final Item STONE = registerBlockItem("stone", "stone", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item STRING = registerBlockItem("string", "tripwire", new Item.Properties());
    public static final Item SUSPICIOUS_GRAVEL = registerBlockItem("suspicious_gravel", "suspicious_gravel", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SUSPICIOUS_SAND = registerBlockItem("suspicious_sand", "suspicious_sand", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SUGAR_CANE = registerBlockItem("sugar_cane", "sugar_cane", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SWEET_BERRIES = registerBlockItem("sweet_berries", "sweet_berry_bush", new Item.Properties().food(new FoodProperties(2, 0.4F, false)));
    public static final Item TORCH = registerBlockItem("torch", "torch", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item TORCHFLOWER_SEEDS = registerBlockItem("torchflower_seeds", "torchflower_crop", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON).component(DataComponents.DEATH_PROTECTION, DeathProtection.TOTEM_OF_UNDYING));
    public static final Item TRIAL_SPAWNER = registerBlockItem("trial_spawner", "trial_spawner", new Item.Properties().rarity(Rarity.UNCOMMON).useBlockDescriptionPrefix());
    public static final Item TRIDENT = register("trident", TridentItem::new, new Item.Properties().rarity(Rarity.RARE).durability(250).component(DataComponents.TOOL, TridentItem.createToolProperties()).component(DataComponents.WEAPON, new Weapon(1)).enchantable(1));
    public static final Item TRIPWIRE_HOOK = registerBlockItem("tripwire_hook", "tripwire_hook", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item TROPICAL_FISH = register("tropical_fish", Item::new, new Item.Properties().food(new FoodProperties(1, 0.2F, false)));
    /**
     * A plain Item, unlike vanilla's MobBucketItem, so using it places neither water nor a fish.
     */
    public static final Item TROPICAL_FISH_BUCKET = register("tropical_fish_bucket", Item::new, new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item WARPED_FUNGUS = registerBlockItem("warped_fungus", "warped_fungus", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item WARPED_WART_BLOCK = registerBlockItem("warped_wart_block", "warped_wart_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item WHEAT = register("wheat", Item::new, new Item.Properties());
    public static final Item WHEAT_SEEDS = registerBlockItem("wheat_seeds", "wheat", new Item.Properties());
    public static final Item WHITE_HARNESS = register("white_harness", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WIND_CHARGE = register("wind_charge", WindChargeItem::new, new Item.Properties());
    public static final Item WITHER_SKELETON_SKULL = registerBlockItem("wither_skeleton_skull", "wither_skeleton_skull", new Item.Properties().rarity(Rarity.RARE).equippable(EquipmentSlot.HEAD).useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's WritableBookItem, so using it opens no book editor.
     */
    public static final Item WRITABLE_BOOK = register("writable_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", WrittenBookItem::new, new Item.Properties().stacksTo(16));
    public static final Item ZOMBIE_HEAD = registerBlockItem("zombie_head", "zombie_head", new Item.Properties().rarity(Rarity.UNCOMMON).equippable(EquipmentSlot.HEAD).useBlockDescriptionPrefix());
    /** The sixteen banners, one per dye colour. */
    public static final ByColor BANNER = new ByColor("banner");
    /**
     * Vanilla declares a separate field for each banner and bed colour; here the colours live in a
     * ByColor map, and of these two sets only the white banner also has a field of its own.
     */
    public static final Item WHITE_BANNER = BANNER.pick(DyeColor.WHITE);
    public static final Item WHITE_WOOL = registerBlockItem("white_wool", "white_wool", new Item.Properties().useBlockDescriptionPrefix());
    /** The sixteen beds, one per dye colour. */
    public static final ByColor BED = new ByColor("bed", 1);
    public static final Item BRICKS = registerBlockItem("bricks", "bricks", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CALCITE = registerBlockItem("calcite", "calcite", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item CRAFTING_TABLE = registerBlockItem("crafting_table", "crafting_table", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DIRT = registerBlockItem("dirt", "dirt", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item MUD = registerBlockItem("mud", "mud", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item OBSIDIAN = registerBlockItem("obsidian", "obsidian", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item PODZOL = registerBlockItem("podzol", "podzol", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SMOOTH_BASALT = registerBlockItem("smooth_basalt", "smooth_basalt", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item OAK_LEAVES = registerBlockItem("oak_leaves", "oak_leaves", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item PUMPKIN = registerBlockItem("pumpkin", "pumpkin", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item KELP = registerBlockItem("kelp", "kelp", new Item.Properties());
    public static final Item PRISMARINE = registerBlockItem("prismarine", "prismarine", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item OAK_DOOR = registerBlockItem("oak_door", "oak_door", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item TERRACOTTA = registerBlockItem("terracotta", "terracotta", new Item.Properties().useBlockDescriptionPrefix());
    /**
     * A plain Item, unlike vanilla's EnderpearlItem, so using it throws no pearl.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item COD = register("cod", Item::new, new Item.Properties().food(new FoodProperties(2, 0.4F, false)));
    /**
     * A plain Item, unlike vanilla's EmptyMapItem, so using it makes no filled map.
     */
    public static final Item MAP = register("map", Item::new, new Item.Properties());
    /**
     * The glider component that vanilla sets is absent, so wearing this allows no gliding.
     */
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().durability(432).rarity(Rarity.EPIC).equippable(EquipmentSlot.CHEST));
    public static final Item ENDER_EYE = register("ender_eye", EnderEyeItem::new, new Item.Properties());
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", Item::new, new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", Item::new, new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", Item::new, new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", Item::new, new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", Item::new, new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", Item::new, new Item.Properties());
    public static final Item QUARTZ = register("quartz", Item::new, new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new, new Item.Properties());
    public static final Item WOODEN_HOE = register("wooden_hoe", HoeItem::new, new Item.Properties().hoe(ToolMaterial.WOOD, 0.0F, -3.0F));
    public static final Item STONE_HOE = register("stone_hoe", HoeItem::new, new Item.Properties().hoe(ToolMaterial.STONE, -1.0F, -2.0F));
    public static final Item IRON_HOE = register("iron_hoe", HoeItem::new, new Item.Properties().hoe(ToolMaterial.IRON, -2.0F, -1.0F));
    public static final Item GOLDEN_HOE = register("golden_hoe", HoeItem::new, new Item.Properties().hoe(ToolMaterial.GOLD, 0.0F, -3.0F));
    public static final Item DIAMOND_HOE = register("diamond_hoe", HoeItem::new, new Item.Properties().hoe(ToolMaterial.DIAMOND, -3.0F, 0.0F));
    /**
     * No fireResistant() call here, unlike the other netherite tools in this class and unlike the
     * vanilla netherite hoe.
     */
    public static final Item NETHERITE_HOE = register("netherite_hoe", HoeItem::new, new Item.Properties().hoe(ToolMaterial.NETHERITE, -4.0F, 0.0F));
    public static final Item WOODEN_SWORD = register("wooden_sword", Item::new, new Item.Properties().sword(ToolMaterial.WOOD, 3.0F, -2.4F).enchantable(1));
    /** The copper lantern in its four weathering stages, plain and waxed. */
    public static final WeatheringCopperCollection<Item> COPPER_LANTERN = copper("copper_lantern");

    private Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /** A shovel of the material: it mines and drops what a shovel mines, and hits as a shovel does. */
    private static Item.Properties shovel(ToolMaterial material) {
        return new Item.Properties().durability(material.durability()).enchantable(1).attackModifiers(material, 1.5F, -3.0F).component(DataComponents.TOOL,
                new Tool(List.of(Tool.Rule.minesAndDrops(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL, material.speed())), 1.0F, 1, true));
    }

    private static Item registerBlockItem(String name, String block, Item.Properties properties) {
        Identifier blockId = Identifier.withDefaultNamespace(block);
        // Vanilla's BlockItem takes the Block itself; here only the block id is passed, so
        // registering the item never checks that a block with that id exists.
        return register(name, p -> new BlockItem(blockId, p), properties);
    }

    private static WeatheringCopperCollection<Item> copper(String name) {
        String[] prefixes = {"", "exposed_", "weathered_", "oxidized_"};
        Item[] plain = new Item[4];
        Item[] waxed = new Item[4];
        for (int i = 0; i < 4; i++) {
            plain[i] = registerBlockItem(prefixes[i] + name, prefixes[i] + name, new Item.Properties().useBlockDescriptionPrefix());
            waxed[i] = registerBlockItem("waxed_" + prefixes[i] + name, "waxed_" + prefixes[i] + name,
                    new Item.Properties().useBlockDescriptionPrefix());
        }
        return new WeatheringCopperCollection<>(
                new WeatheringCopperCollection.Stages<>(plain[0], plain[1], plain[2], plain[3]),
                new WeatheringCopperCollection.Stages<>(waxed[0], waxed[1], waxed[2], waxed[3]));
    }

    /** Items that come in one kind per dye colour, such as banners. */
    public static final class ByColor {
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        ByColor(String suffix) {
            this(suffix, 16);
        }

        ByColor(String suffix, int stacksTo) {
            for (DyeColor color : DyeColor.values()) {
                String name = color.getName() + "_" + suffix;
                items.put(color, registerBlockItem(name, name, new Item.Properties().stacksTo(stacksTo).useBlockDescriptionPrefix()));
            }
        }

        public Item pick(DyeColor color) {
            return items.get(color);
        }

        public List<Item> all() {
            return List.copyOf(items.values());
        }

        public Item black() { return pick(DyeColor.BLACK); }
        public Item lime() { return pick(DyeColor.LIME); }
        public Item yellow() { return pick(DyeColor.YELLOW); }
    }
}
