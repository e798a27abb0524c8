/*
 * Registers every item of the mod in the game's item registry and then slots them into vanilla
 * creative tabs. Each static field runs register as the class initializes, in textual order, so
 * the class must be loaded during mod setup, before the registry is frozen. register builds a
 * namespaced key, stamps it onto the properties and registers what the factory returns. The curio,
 * keepsake and pattern helpers produce the shared property shapes, and stockBookContent builds the
 * default contents of one book. The no-argument register() only adds creative-tab listeners, and
 * calling it also triggers the class initialization that registers the items.
 */
package no.garnera.ultimateskyblock.content;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.Filterable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.BannerPattern;

import no.garnera.ultimateskyblock.bestiary.CallingHornItem;
import no.garnera.ultimateskyblock.bestiary.TrophyItem;
import no.garnera.ultimateskyblock.boss.PowerItems;
import no.garnera.ultimateskyblock.boss.SpareLessonItem;
import no.garnera.ultimateskyblock.boss.ability.DeepLine;
import no.garnera.ultimateskyblock.boss.ability.MembraneKite;
import no.garnera.ultimateskyblock.callback.VoidCrateItem;
import no.garnera.ultimateskyblock.forge.IsletCoreItem;
import no.garnera.ultimateskyblock.hardcore.IronWard;
import no.garnera.ultimateskyblock.oath.HuntersHorn;
import no.garnera.ultimateskyblock.progress.IsletChart;
import no.garnera.ultimateskyblock.skill.perks.SapItem;
import no.garnera.ultimateskyblock.skill.perks.WarHornItem;
import no.garnera.ultimateskyblock.skill.perks.farming.CritterSackItem;
import no.garnera.ultimateskyblock.tally.PellsLedger;

/**
 * Holder of item constants; it is never instantiated, and its fields are filled in order as the
 * class initializes.
 */
public final class ModItems {
    /**
     * Default properties, with all behaviour coming from SapItem; stacks to the vanilla default
     * size.
     */
    public static final Item SAP = register("sap", SapItem::new, new Item.Properties());

    /**
     * Limited to one per stack, so every sack is a separate stack.
     */
    public static final Item CRITTER_SACK = register("critter_sack", CritterSackItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Edible through its food component; the builder derives saturation as nutrition × modifier ×
     * 2, so 1 × 0.1 × 2 gives 0.2 saturation.
     */
    public static final Item VOIDLING = register("voidling", Item::new,
            new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.1F).build()));

    /**
     * Plain items with no food component, so these fish cannot be eaten; their creative-tab order
     * is set in register(), not by the order of these fields.
     */
    public static final Item PLAINLINE_DACE = register("plainline_dace", Item::new, new Item.Properties());
    public static final Item DRIFTGILL = register("driftgill", Item::new, new Item.Properties());
    public static final Item GLOAMFIN = register("gloamfin", Item::new, new Item.Properties());
    public static final Item STORMRAY = register("stormray", Item::new, new Item.Properties());
    public static final Item HOLLOW_CARP = register("hollow_carp", Item::new, new Item.Properties());
    public static final Item SHADOWSKATE = register("shadowskate", Item::new, new Item.Properties());
    public static final Item DAWNBITER = register("dawnbiter", Item::new, new Item.Properties());
    public static final Item VOLTJAW = register("voltjaw", Item::new, new Item.Properties());
    public static final Item MOON_KOI = register("moon_koi", Item::new, new Item.Properties());
    public static final Item BLACKMOUTH = register("blackmouth", Item::new, new Item.Properties());
    public static final Item PATIENT_PERCH = register("patient_perch", Item::new, new Item.Properties());
    public static final Item DEEPDROP_PIKE = register("deepdrop_pike", Item::new, new Item.Properties());
    public static final Item TWINFIN = register("twinfin", Item::new, new Item.Properties());
    public static final Item FROSTGILL = register("frostgill", Item::new, new Item.Properties());
    public static final Item SANDSKIPPER = register("sandskipper", Item::new, new Item.Properties());
    public static final Item EMBER_EEL = register("ember_eel", Item::new, new Item.Properties());
    public static final Item SOULGULPER = register("soulgulper", Item::new, new Item.Properties());
    public static final Item STARVED_GROUPER = register("starved_grouper", Item::new, new Item.Properties());
    public static final Item WYRMWAKE_EEL = register("wyrmwake_eel", Item::new, new Item.Properties());
    public static final Item AURORA_TETRA = register("aurora_tetra", Item::new, new Item.Properties());
    public static final Item RIFTMAW = register("riftmaw", Item::new, new Item.Properties());
    public static final Item GLASSWING = register("glasswing", Item::new, new Item.Properties());
    /**
     * Cooked-style food: 5 nutrition and, by the same formula, 5 × 0.6 × 2 = 6 saturation.
     */
    public static final Item VOID_FILLET = register("void_fillet", Item::new,
            new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()));
    /**
     * Plain items placed after the fishing rod in the tools tab; SPINNER also serves as the anchor
     * for the next three.
     */
    public static final Item MASH = register("mash", Item::new, new Item.Properties());
    public static final Item SPINNER = register("spinner", Item::new, new Item.Properties());
    public static final Item BARK_GRUB = register("bark_grub", Item::new, new Item.Properties());
    public static final Item ROT_LURE = register("rot_lure", Item::new, new Item.Properties());
    public static final Item MAGNET = register("magnet", Item::new, new Item.Properties());

    /**
     * Single-stack item whose use behaviour comes from WarHornItem.
     */
    public static final Item WAR_HORN = register("war_horn", WarHornItem::new, new Item.Properties().stacksTo(1));
    public static final Item IRON_WARD = register("iron_ward", IronWard::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item PELLS_LEDGER = register("pells_ledger", PellsLedger::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /**
     * Stacks to 16 rather than one, unlike the other uncommon tools declared beside it.
     */
    public static final Item ISLET_CORE = register("islet_core", IsletCoreItem::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    /**
     * curio derives the lore key from the string passed, so it must equal the registry name;
     * "maw_ember" looks up item.ultimateskyblock.maw_ember.lore.
     */
    public static final Item BARNACLED_LANTERN = register("barnacled_lantern", Item::new, curio("barnacled_lantern"));
    public static final Item GULPER_JELLY = register("gulper_jelly", Item::new, curio("gulper_jelly"));
    public static final Item PHANTOM_BARB = register("phantom_barb", Item::new, curio("phantom_barb"));
    public static final Item MAW_EMBER = register("maw_ember", Item::new, curio("maw_ember"));
    public static final Item MITE_CARAPACE = register("mite_carapace", Item::new, curio("mite_carapace"));

    public static final Item HUNTERS_HORN = register("hunters_horn", HuntersHorn::new, new Item.Properties());
    public static final Item ISLET_CHART = register("islet_chart", IsletChart::new,
            new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * keepsake makes a single-stack, epic item with a gray lore line read from the key built from
     * the same name.
     */
    public static final Item FERRYMANS_LANTERN = register("ferrymans_lantern", Item::new, keepsake("ferrymans_lantern"));
    /**
     * keepsake returns ordinary properties, so further settings can be chained; here the crown can
     * be worn in the head slot.
     */
    public static final Item HOLLOW_CROWN = register("hollow_crown", Item::new,
            keepsake("hollow_crown").equippable(EquipmentSlot.HEAD));
    /** Also usable as an armor trim material. */
    public static final Item COIL_SCALE = register("coil_scale", Item::new,
            keepsake("coil_scale").trimMaterial(ResourceKey.create(Registries.TRIM_MATERIAL,
                    Identifier.fromNamespaceAndPath("ultimateskyblock", "coil"))));

    /**
     * Default properties; all behaviour comes from TrophyItem.
     */
    public static final Item TROPHY = register("trophy", TrophyItem::new, new Item.Properties());
    public static final Item CALLING_HORN = register("calling_horn", CallingHornItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Each pattern id is the registry name without the _banner_pattern suffix, and it selects the
     * tag ultimateskyblock:pattern_item/<id> that supplies the pattern.
     */
    public static final Item HUNT_FANG_BANNER_PATTERN = register("hunt_fang_banner_pattern", Item::new,
            pattern("hunt_fang"));
    public static final Item HUNT_ANTLERS_BANNER_PATTERN = register("hunt_antlers_banner_pattern", Item::new,
            pattern("hunt_antlers"));
    public static final Item HUNT_PAW_BANNER_PATTERN = register("hunt_paw_banner_pattern", Item::new,
            pattern("hunt_paw"));
    public static final Item HUNT_TALLY_BANNER_PATTERN = register("hunt_tally_banner_pattern", Item::new,
            pattern("hunt_tally"));
    public static final Item RED_MOON_BANNER_PATTERN = register("red_moon_banner_pattern", Item::new,
            pattern("red_moon"));
    public static final Item LANTERN_THIEF_BANNER_PATTERN = register("lantern_thief_banner_pattern", Item::new,
            pattern("lantern_thief"));
    public static final Item RED_MOON_HERALD_BANNER_PATTERN = register("red_moon_herald_banner_pattern", Item::new,
            pattern("red_moon_herald"));
    public static final Item MOONMAW_BANNER_PATTERN = register("moonmaw_banner_pattern", Item::new, pattern("moonmaw"));
    public static final Item GHAST_MATRON_BANNER_PATTERN = register("ghast_matron_banner_pattern", Item::new,
            pattern("ghast_matron"));
    public static final Item EVOKER_CAPTAIN_BANNER_PATTERN = register("evoker_captain_banner_pattern", Item::new,
            pattern("evoker_captain"));
    public static final Item TALL_STRANGER_BANNER_PATTERN = register("tall_stranger_banner_pattern", Item::new,
            pattern("tall_stranger"));
    public static final Item NIGHT_RIDER_BANNER_PATTERN = register("night_rider_banner_pattern", Item::new,
            pattern("night_rider"));
    public static final Item ABYSS_GULPER_BANNER_PATTERN = register("abyss_gulper_banner_pattern", Item::new,
            pattern("abyss_gulper"));
    public static final Item BONE_MARSHAL_BANNER_PATTERN = register("bone_marshal_banner_pattern", Item::new,
            pattern("bone_marshal"));
    public static final Item ELDER_GUARDIAN_BANNER_PATTERN = register("elder_guardian_banner_pattern", Item::new,
            pattern("elder_guardian"));
    public static final Item NO_SECOND_DAWN_BANNER_PATTERN = register("no_second_dawn_banner_pattern", Item::new,
            pattern("no_second_dawn"));

    /**
     * Plain items with no special component; LETTER and the books below reuse the vanilla
     * written-book class for their behaviour.
     */
    public static final Item LODGING_CARD = register("lodging_card", Item::new, new Item.Properties());
    public static final Item WANTED_NOTE = register("wanted_note", Item::new, new Item.Properties());
    public static final Item CHARTER = register("charter", Item::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    /**
     * Registered with no book content component, so these books start without contents.
     */
    public static final Item LETTER = register("letter", WrittenBookItem::new, new Item.Properties().stacksTo(16));
    public static final Item FARM_LEDGER = register("farm_ledger", WrittenBookItem::new, new Item.Properties().stacksTo(1));

    public static final Item GUIDE_BOOK = register("guide_book", WrittenBookItem::new, new Item.Properties().stacksTo(16));
    public static final Item RUN_BOOK = register("run_book", WrittenBookItem::new, new Item.Properties().stacksTo(16));
    public static final Item WARDS_BOOK = register("wards_book", WrittenBookItem::new, new Item.Properties().stacksTo(16));
    /**
     * The default content is built once, while the class initializes, so the title and author come
     * from whatever language is loaded at that moment; the page text stays translatable and is
     * resolved when displayed.
     */
    public static final Item STOCK_BOOK = register("stock_book", WrittenBookItem::new,
            new Item.Properties().stacksTo(1)
                    .component(DataComponents.WRITTEN_BOOK_CONTENT, stockBookContent()));

    /**
     * Single-stack plain item; it and the plain items after it get their creative-tab places from
     * register().
     */
    public static final Item BLUEPRINT = register("blueprint", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BINDING_CLAMP = register("binding_clamp", Item::new, new Item.Properties());
    public static final Item CREATURE_CAGE = register("creature_cage", Item::new, new Item.Properties());
    public static final Item CARRIED_SPAWNER = register("carried_spawner", Item::new,
            new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item VOID_CRATE = register("void_crate", VoidCrateItem::new, new Item.Properties());
    public static final Item TUNED_COMPASS = register("tuned_compass", Item::new, new Item.Properties());
    public static final Item TERRACE = register("terrace", Item::new, new Item.Properties());
    public static final Item THIEFS_WICK = register("thiefs_wick", Item::new, new Item.Properties());
    public static final Item MOON_PENNON = register("moon_pennon", Item::new, new Item.Properties());
    public static final Item MOONMAW_SCALE = register("moonmaw_scale", Item::new, new Item.Properties());
    public static final Item MATRONS_TEAR = register("matrons_tear", Item::new, new Item.Properties());
    public static final Item EVOKERS_SIGIL = register("evokers_sigil", Item::new, new Item.Properties());
    public static final Item HOLLOW_PEARL = register("hollow_pearl", Item::new, new Item.Properties());
    public static final Item DUSK_MEMBRANE = register("dusk_membrane", Item::new, new Item.Properties());
    public static final Item GULPER_SHELL = register("gulper_shell", Item::new, new Item.Properties());
    public static final Item MARSHALS_ROSE = register("marshals_rose", Item::new, new Item.Properties());
    public static final Item ELDER_SHARD = register("elder_shard", Item::new, new Item.Properties());
    /**
     * Both the factory and the properties for these items come from PowerItems, keyed by the same
     * string used as the registry name.
     */
    public static final Item LANTERNHOOK = register("lanternhook", PowerItems.factory("lanternhook"), PowerItems.properties("lanternhook"));
    public static final Item HERALDS_CROSSBOW = register("heralds_crossbow", PowerItems.factory("heralds_crossbow"), PowerItems.properties("heralds_crossbow"));
    public static final Item MOONMAW_HARPOON = register("moonmaw_harpoon", PowerItems.factory("moonmaw_harpoon"), PowerItems.properties("moonmaw_harpoon"));
    public static final Item MATRONS_WARD = register("matrons_ward", PowerItems.factory("matrons_ward"), PowerItems.properties("matrons_ward"));
    public static final Item VINDICATORS_CLEAVER = register("vindicators_cleaver", PowerItems.factory("vindicators_cleaver"), PowerItems.properties("vindicators_cleaver"));
    public static final Item ENDER_BLADE = register("ender_blade", PowerItems.factory("ender_blade"), PowerItems.properties("ender_blade"));
    public static final Item RIDERS_BOW = register("riders_bow", PowerItems.factory("riders_bow"), PowerItems.properties("riders_bow"));
    public static final Item GULLET_CHARM = register("gullet_charm", PowerItems.factory("gullet_charm"), PowerItems.properties("gullet_charm"));
    public static final Item MARSHALS_BLACKBLADE = register("marshals_blackblade", PowerItems.factory("marshals_blackblade"), PowerItems.properties("marshals_blackblade"));
    public static final Item ELDERS_SCALE = register("elders_scale", PowerItems.factory("elders_scale"), PowerItems.properties("elders_scale"));
    /**
     * Rare-rarity item whose behaviour comes from DeepLine.
     */
    public static final Item DEEP_LINE = register("deep_line", DeepLine::new,
            new Item.Properties().rarity(Rarity.RARE));
    /**
     * The properties come from MembraneKite itself, and register still stamps the item id onto
     * them.
     */
    public static final Item MEMBRANE_KITE = register("membrane_kite", MembraneKite::new, MembraneKite.properties());
    public static final Item SPARE_LESSON = register("spare_lesson", SpareLessonItem::new,
            new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * Private so the class is used only for its static members.
     */
    private ModItems() {
    }

    /** Book content whose title and author are looked up in the lang file, with a translatable page. */
    public static WrittenBookContent stockBookContent() {
        // Reads the currently loaded language; if a key is absent, getOrDefault returns the given
        // fallback, so "Stock Book" and "The Void" appear only when no translation is found.
        Language strings = Language.getInstance();
        // Arguments in order: filterable title, author, generation 0, a one-page list and the
        // resolved flag set to true.
        return new WrittenBookContent(
                Filterable.passThrough(strings.getOrDefault("auto.ultimateskyblock.storehouse.title", "Stock Book")),
                strings.getOrDefault("auto.ultimateskyblock.storehouse.author", "The Void"),
                0,
                List.of(Filterable.passThrough(Component.translatable("auto.ultimateskyblock.storehouse.book_page"))),
                true);
    }

    /**
     * Every item of the mod passes through here under the namespace ultimateskyblock, so each name
     * string must be unique and a valid identifier path.
     */
    static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        // The key identifies the item both for the properties and for the registry entry, so one
        // key serves both.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("ultimateskyblock", name));
        // setId has to run before factory.apply because constructing an Item reads the id from its
        // properties, and the registry entry is then stored under that same key.
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /** A curio carries a gray, non-italic lore line under its name. */
    private static Item.Properties curio(String name) {
        // Italics are turned off because lore is shown in italics by default; the gray colour
        // matches the keepsake lore.
        Component lore = Component.translatable("item.ultimateskyblock." + name + ".lore")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY));
        // Curios stay stackable to the default size and are uncommon, which is what sets them
        // apart from keepsakes.
        return new Item.Properties().rarity(Rarity.UNCOMMON).component(DataComponents.LORE, new ItemLore(List.of(lore)));
    }

    /**
     * Package-private, unlike curio, so other classes in this package can build keepsake
     * properties; it also differs by being single-stack and epic.
     */
    static Item.Properties keepsake(String name) {
        Component lore = Component.translatable("item.ultimateskyblock." + name + ".lore")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY));
        return new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                .component(DataComponents.LORE, new ItemLore(List.of(lore)));
    }

    /** A banner-pattern item providing the patterns of its tag. */
    private static Item.Properties pattern(String id) {
        // The tag path is prefixed with pattern_item/, so pattern("moonmaw") names the tag
        // ultimateskyblock:pattern_item/moonmaw.
        TagKey<BannerPattern> tag = TagKey.create(Registries.BANNER_PATTERN,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "pattern_item/" + id));
        // Delayed: the tag can only be resolved once the registries are available.
        return new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
                .delayedComponent(DataComponents.PROVIDES_BANNER_PATTERNS, registries -> registries.getOrThrow(tag));
    }

    /**
     * Each call adds one more set of listeners, so a second call would insert every item into the
     * tabs a second time.
     */
    public static void register() {
        // Places the boss drops and two ability items in the ingredients tab after phantom
        // membrane, in the order listed.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> output.insertAfter(
                Items.PHANTOM_MEMBRANE,
                THIEFS_WICK, MOON_PENNON, MOONMAW_SCALE, MATRONS_TEAR, EVOKERS_SIGIL, HOLLOW_PEARL,
                DUSK_MEMBRANE, GULPER_SHELL, MARSHALS_ROSE, ELDER_SHARD, DEEP_LINE, MEMBRANE_KITE));
        // Puts SAP directly after bone meal.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> output.insertAfter(Items.BONE_MEAL, SAP));
        // Puts the critter sack directly after the lead.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(Items.LEAD, CRITTER_SACK));
        // Fixes the fish order in the food tab, which differs from the field order; VOIDLING comes
        // first, right after tropical fish.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FOOD_AND_DRINKS).register(output -> output.insertAfter(Items.TROPICAL_FISH,
                VOIDLING, PLAINLINE_DACE, DRIFTGILL, GLOAMFIN, DAWNBITER, STORMRAY, VOLTJAW, MOON_KOI, BLACKMOUTH,
                PATIENT_PERCH, HOLLOW_CARP, DEEPDROP_PIKE, SHADOWSKATE, TWINFIN, FROSTGILL, SANDSKIPPER, EMBER_EEL,
                SOULGULPER, STARVED_GROUPER, WYRMWAKE_EEL, AURORA_TETRA, RIFTMAW, GLASSWING, VOID_FILLET));
        // Adds MASH and SPINNER after the fishing rod; the next listener anchors on SPINNER, so
        // this one must be registered and run first.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(Items.FISHING_ROD, MASH, SPINNER));
        // Anchors on SPINNER, which exists in the tab only because the previous listener has
        // already run; listeners are called in the order they are added.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(SPINNER, BARK_GRUB, ROT_LURE, MAGNET));
        // Adds the horns and tools after the goat horn; HUNTERS_HORN later serves as an anchor.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(Items.GOAT_HORN, WAR_HORN, HUNTERS_HORN, ISLET_CHART, IRON_WARD, PELLS_LEDGER, ISLET_CORE));
        // Adds the curios after the heart of the sea, ending with MITE_CARAPACE, which the next
        // listener uses as its anchor.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> output.insertAfter(Items.HEART_OF_THE_SEA,
                BARNACLED_LANTERN, GULPER_JELLY, PHANTOM_BARB, MAW_EMBER, MITE_CARAPACE));
        // Anchors on MITE_CARAPACE, inserted by the previous listener, so the keepsakes follow the
        // curios.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> output.insertAfter(MITE_CARAPACE,
                FERRYMANS_LANTERN, HOLLOW_CROWN, COIL_SCALE));
        // Puts CALLING_HORN after HUNTERS_HORN, which the goat-horn listener above has already
        // inserted.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(HUNTERS_HORN, CALLING_HORN));
        // Places all the banner pattern items after the vanilla skull banner pattern, in the order
        // listed.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(output -> output.insertAfter(Items.SKULL_BANNER_PATTERN,
                HUNT_FANG_BANNER_PATTERN, HUNT_ANTLERS_BANNER_PATTERN, HUNT_PAW_BANNER_PATTERN, HUNT_TALLY_BANNER_PATTERN,
                RED_MOON_BANNER_PATTERN, LANTERN_THIEF_BANNER_PATTERN, RED_MOON_HERALD_BANNER_PATTERN,
                MOONMAW_BANNER_PATTERN, GHAST_MATRON_BANNER_PATTERN, EVOKER_CAPTAIN_BANNER_PATTERN,
                TALL_STRANGER_BANNER_PATTERN, NIGHT_RIDER_BANNER_PATTERN, ABYSS_GULPER_BANNER_PATTERN,
                BONE_MARSHAL_BANNER_PATTERN, ELDER_GUARDIAN_BANNER_PATTERN, NO_SECOND_DAWN_BANNER_PATTERN));
        // Adds the books and papers after the writable book; WARDS_BOOK from this list becomes the
        // anchor for STOCK_BOOK.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(Items.WRITABLE_BOOK, GUIDE_BOOK, LETTER, RUN_BOOK, WARDS_BOOK, FARM_LEDGER, BLUEPRINT, LODGING_CARD, WANTED_NOTE, CHARTER));
        // Adds the utility items after the recovery compass, in the order listed.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(Items.RECOVERY_COMPASS, TUNED_COMPASS, BINDING_CLAMP, CREATURE_CAGE, CARRIED_SPAWNER, VOID_CRATE, TERRACE));
        // Anchors on WARDS_BOOK, so it must stay after the writable-book listener that inserts it.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> output.insertAfter(WARDS_BOOK, STOCK_BOOK));
    }
}
