/*
 * Registers each mod block and a matching block item while the class initializes, then places
 * those items in vanilla creative tabs. Each public static field runs through a chain of register
 * overloads: the three-argument one defaults the rarity to COMMON, the four-argument one defaults
 * the lore to null, and the five-argument one registers the block and then a BlockItem or
 * LoreBlockItem under the same id. The initializers run in declaration order the first time the
 * class is touched, so calling the public register() first triggers every registration and then
 * adds the tab listeners. Fabric runs those listeners when a tab's contents are built, in the
 * order they were added. Several listeners anchor on the same vanilla item or on another mod
 * block, so the order of the calls in register() decides the final tab layout.
 */
package no.garnera.ultimateskyblock.content;

import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.CopperHopperBlock;
import no.garnera.ultimateskyblock.auto.WaybarrelBlock;
import no.garnera.ultimateskyblock.bestiary.HuntBoardBlock;
import no.garnera.ultimateskyblock.bestiary.TrophyPlinthBlock;
import no.garnera.ultimateskyblock.boss.ability.EmberCauldronBlock;
import no.garnera.ultimateskyblock.boss.ability.LoreBlockItem;
import no.garnera.ultimateskyblock.boss.ability.PearlCageBlock;
import no.garnera.ultimateskyblock.boss.ability.SiltBarrelBlock;
import no.garnera.ultimateskyblock.boss.ability.SoulBrazierBlock;
import no.garnera.ultimateskyblock.boss.ability.TideConduitBlock;
import no.garnera.ultimateskyblock.boss.ability.WardingBellBlock;
import no.garnera.ultimateskyblock.boss.ability.WayfinderLanternBlock;
import no.garnera.ultimateskyblock.fishing.BuoyBlock;
import no.garnera.ultimateskyblock.fishing.DrownedBellBlock;
import no.garnera.ultimateskyblock.fishing.JawBlock;
import no.garnera.ultimateskyblock.fishing.TideBellBlock;
import no.garnera.ultimateskyblock.forge.SkyforgeBlock;
import no.garnera.ultimateskyblock.grave.GraveBlock;
import no.garnera.ultimateskyblock.hall.HallLedgerBlock;
import no.garnera.ultimateskyblock.oath.OathstoneBlock;
import no.garnera.ultimateskyblock.skill.perks.BonsaiPotBlock;
import no.garnera.ultimateskyblock.skill.perks.SapTapBlock;
import no.garnera.ultimateskyblock.skill.perks.SeedChestBlock;
import no.garnera.ultimateskyblock.skill.perks.SoulJarBlock;
import no.garnera.ultimateskyblock.skill.perks.StoneFamiliarBlock;
import no.garnera.ultimateskyblock.skill.perks.StumpBlock;
import no.garnera.ultimateskyblock.skill.perks.delver.DelversLampBlock;
import no.garnera.ultimateskyblock.skill.perks.farming.HearthBellBlock;
import no.garnera.ultimateskyblock.skill.perks.farming.PlotPotBlock;
import no.garnera.ultimateskyblock.skill.perks.farming.ScarecrowBlock;
import no.garnera.ultimateskyblock.tally.TallyBlock;
import no.garnera.ultimateskyblock.trader.CharterHookBlock;
import no.garnera.ultimateskyblock.trader.HitchingPostBlock;

import org.jspecify.annotations.Nullable;

/**
 * Block registration hub: every mod block and its block item are registered here.
 */
public final class ModBlocks {
    /**
     * The class holds only static fields and methods, so the private constructor keeps it from
     * being instantiated.
     */
    private ModBlocks() {
    }

    /**
     * Light comes from OathstoneBlock.light for each state; strength(2.0F, 6.0F) sets destroy time
     * 2 and explosion resistance 6. In Functional Blocks it ends up after the Waybarrel, not
     * directly after the Lodestone, because the Waybarrel listener is added later with the same
     * anchor.
     */
    public static final Block OATHSTONE = register("oathstone", OathstoneBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.STONE)
                    .lightLevel(OathstoneBlock::light));

    /**
     * Light follows the ACTIVE property: 7 when true, 0 when false. In Redstone Blocks the Copper
     * Hopper listener is added later with the same Hopper anchor, so the final order is Hopper,
     * Copper Hopper, Tally.
     */
    public static final Block TALLY = register("tally", TallyBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .requiresCorrectToolForDrops()
            .strength(3.0F, 6.0F)
            .sound(SoundType.COPPER)
            .lightLevel(state -> state.getValue(TallyBlock.ACTIVE) ? 7 : 0));

    /**
     * Emits light 3 while WORKING is true and 0 otherwise. Its tab entry anchors on OATHSTONE, so
     * it lands beside the Oathstone only because the Oathstone listener is added before this one.
     */
    public static final Block STONE_FAMILIAR = register("stone_familiar", StoneFamiliarBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.STONE)
                    .lightLevel(state -> state.getValue(StoneFamiliarBlock.WORKING) ? 3 : 0));

    /**
     * Light is a constant 15, the maximum, for every state; passing RARE uses the four-argument
     * overload, so the item is a plain BlockItem with no lore.
     */
    public static final Block DELVERS_LAMP = register("delvers_lamp", DelversLampBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .instrument(NoteBlockInstrument.BASEDRUM)
            .strength(1.5F, 6.0F)
            .sound(SoundType.LANTERN)
            .lightLevel(state -> 15), Rarity.RARE);

    /**
     * Random ticks are enabled for StumpBlock, and the single-argument strength sets both destroy
     * time and explosion resistance to 2. Lava can set it alight.
     */
    public static final Block STUMP = register("stump", StumpBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS)
                    .strength(2.0F).sound(SoundType.WOOD).randomTicks().noOcclusion().ignitedByLava()
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Both destroy time and explosion resistance are 0.5. After both Composter listeners run, the
     * order is Composter, Scarecrow, Sap Tap.
     */
    public static final Block SAP_TAP = register("sap_tap", SapTapBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.5F).sound(SoundType.COPPER).noOcclusion().pushReaction(PushReaction.POPPED));

    /**
     * A plain Block with no subclass; noLootTable makes it drop nothing when broken, whatever tool
     * is used.
     */
    public static final Block ROOTWAY = register("rootway", Block::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT)
            .strength(1.0F, 3.0F)
            .sound(SoundType.MANGROVE_ROOTS)
            .ignitedByLava()
            .noLootTable());

    /**
     * Same as the Rootway except explosion resistance 6 instead of 3, a stem sound, and no lava
     * ignition.
     */
    public static final Block FUNGAL_ROOTWAY = register("fungal_rootway", Block::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.CRIMSON_STEM)
            .strength(1.0F, 6.0F)
            .sound(SoundType.STEM)
            .noLootTable());

    /**
     * Its listener is added after the Sap Tap's and uses the same Composter anchor, so it ends up
     * directly after the Composter and ahead of the Sap Tap.
     */
    public static final Block SCARECROW = register("scarecrow", ScarecrowBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_YELLOW)
            .strength(0.5F)
            .sound(SoundType.GRASS)
            .noOcclusion()
            .ignitedByLava());

    /**
     * Explosion resistance 1200 against a destroy time of only 1.5, the same resistance the
     * Skyforge uses. Three listeners anchor on the Bell in this order: Hearth Bell, Tide Bell,
     * Warding Bell. Each one pushes the earlier ones down, so the tab reads Bell, Warding Bell,
     * Tide Bell, Hearth Bell.
     */
    public static final Block HEARTH_BELL = register("hearth_bell", HearthBellBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD).strength(1.5F, 1200.0F).sound(SoundType.WOOD).noOcclusion()
            .pushReaction(PushReaction.IMMOVEABLE), Rarity.RARE);

    /**
     * instabreak sets destroy time to zero, so it breaks in one hit. No map color or sound is set,
     * so the builder defaults apply. The Bonsai Pot listener shares the Flower Pot anchor and runs
     * later, giving Flower Pot, Bonsai Pot, Plot Pot.
     */
    public static final Block PLOT_POT = register("plot_pot", PlotPotBlock::new, BlockBehaviour.Properties.of()
            .instabreak().noOcclusion().randomTicks().pushReaction(PushReaction.POPPED));

    /**
     * A constant light level of 5 for every state.
     */
    public static final Block SOUL_JAR = register("soul_jar", SoulJarBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).strength(1.5F, 3.0F).sound(SoundType.GLASS).noOcclusion()
            .lightLevel(state -> 5));

    /**
     * The Silt Barrel listener is added later with the same Barrel anchor, so the tab reads
     * Barrel, Silt Barrel, Seed Chest.
     */
    public static final Block SEED_CHEST = register("seed_chest", SeedChestBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS).strength(2.5F).sound(SoundType.WOOD),
            Rarity.RARE);

    /** The grave: effectively blast-proof and immovable by pistons. */
    public static final Block GRAVE = register("grave", GraveBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F, 3_600_000.0F).sound(SoundType.WOOD)
            .lightLevel(state -> 7).pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Same break and tick setup as the Plot Pot, plus a dirt map color and wood sound.
     */
    public static final Block BONSAI_POT = register("bonsai_pot", BonsaiPotBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).instabreak().sound(SoundType.WOOD).noOcclusion().randomTicks()
            .pushReaction(PushReaction.POPPED));

    /**
     * The only block placed in Tools and Utilities, after the Fishing Rod; it gives a constant
     * light of 7.
     */
    public static final Block BUOY = register("buoy", BuoyBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_RED).strength(0.8F).sound(SoundType.WOOD).noOcclusion()
            .lightLevel(state -> 7).ignitedByLava().pushReaction(PushReaction.POPPED));

    /**
     * Light is worked out per state by TideBellBlock.light.
     */
    public static final Block TIDE_BELL = register("tide_bell", TideBellBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).strength(1.5F, 6.0F).sound(SoundType.METAL).noOcclusion()
            .lightLevel(TideBellBlock::light).pushReaction(PushReaction.IMMOVEABLE), Rarity.RARE);

    /**
     * EPIC rarity with a plain BlockItem, since no lore supplier is passed.
     */
    public static final Block OLD_HUNGRYS_JAW = register("old_hungrys_jaw", JawBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_WHITE).instrument(NoteBlockInstrument.XYLOPHONE).strength(1.5F, 6.0F)
            .sound(SoundType.BONE_BLOCK).noOcclusion(), Rarity.EPIC);

    /**
     * Uses vanilla LanternBlock directly, so all of its behavior is the vanilla lantern's. It also
     * anchors the next tab listener, so this entry must be inserted first.
     */
    public static final Block WHALE_LANTERN = register("whale_lantern", LanternBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).forceSolidOn().strength(3.5F).sound(SoundType.LANTERN)
            .lightLevel(state -> 15).noOcclusion().pushReaction(PushReaction.POPPED), Rarity.EPIC);
    /**
     * Differs from the Whale Lantern only in map color and RARE rarity. It is inserted after the
     * Wisp Jar, not next to the other lanterns.
     */
    public static final Block HOMECOMING_LANTERN = register("homecoming_lantern", LanternBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD).forceSolidOn().strength(3.5F).sound(SoundType.LANTERN)
            .lightLevel(state -> 15).noOcclusion().pushReaction(PushReaction.POPPED), Rarity.RARE);
    /**
     * DrownedBellBlock receives random ticks.
     */
    public static final Block DROWNED_BELL = register("drowned_bell", DrownedBellBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GREEN).strength(3.0F).sound(SoundType.COPPER_BULB).noOcclusion()
            .randomTicks(), Rarity.EPIC);
    /**
     * Another vanilla LanternBlock, with light 12 instead of the other lanterns' 15.
     */
    public static final Block DUTCHMANS_LAMP = register("dutchmans_lamp", LanternBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_YELLOW).forceSolidOn().strength(3.5F).sound(SoundType.LANTERN)
            .lightLevel(state -> 12).noOcclusion().pushReaction(PushReaction.POPPED), Rarity.EPIC);
    /**
     * A plain Block with constant light 9. It is the last of three entries inserted after the
     * Whale Lantern, and it anchors the next listener. The final run is Soul Lantern, Whale
     * Lantern, Drowned Bell, Dutchman's Lamp, Wisp Jar, Homecoming Lantern, Wayfinder Lantern,
     * Eater's Eye.
     */
    public static final Block WISP_JAR = register("wisp_jar", Block::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.5F).sound(SoundType.GLASS).lightLevel(state -> 9)
            .noOcclusion(), Rarity.EPIC);
    /**
     * Identical to the Wisp Jar except for light 7 instead of 9.
     */
    public static final Block EATERS_EYE = register("eaters_eye", Block::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.5F).sound(SoundType.GLASS).lightLevel(state -> 7)
            .noOcclusion(), Rarity.EPIC);

    /**
     * Both plinths use the TrophyPlinthBlock constructor and the same properties apart from map
     * color, so they differ only by their registry id.
     */
    public static final Block TROPHY_PLINTH = register("trophy_plinth", TrophyPlinthBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops().strength(1.5F, 6.0F).sound(SoundType.STONE).noOcclusion());

    /**
     * Anchors the Hitching Post listener in register(), so it has to be inserted by the Lectern
     * listener first.
     */
    public static final Block GILDED_TROPHY_PLINTH = register("gilded_trophy_plinth", TrophyPlinthBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops().strength(1.5F, 6.0F).sound(SoundType.STONE).noOcclusion());

    /**
     * Light is 3 while LIT is true and 0 otherwise.
     */
    public static final Block HUNT_BOARD = register("hunt_board", HuntBoardBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS)
                    .strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()
                    .lightLevel(state -> state.getValue(HuntBoardBlock.LIT) ? 3 : 0));

    /**
     * Light is worked out per state by HitchingPostBlock.light.
     */
    public static final Block HITCHING_POST = register("hitching_post", HitchingPostBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS)
                    .strength(2.0F, 3.0F).sound(SoundType.WOOD).lightLevel(HitchingPostBlock::light).noOcclusion());

    /**
     * No map color or instrument is set, so the builder defaults apply; light comes from
     * CharterHookBlock.light.
     */
    public static final Block CHARTER_HOOK = register("charter_hook", CharterHookBlock::new,
            BlockBehaviour.Properties.of().strength(1.0F).noOcclusion().sound(SoundType.METAL)
                    .lightLevel(CharterHookBlock::light));

    /** The Skyforge (see {@link SkyforgeBlock}); glows brighter while hot. */
    public static final Block SKYFORGE = register("skyforge", SkyforgeBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(5.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK)
                    .lightLevel(state -> state.getValue(SkyforgeBlock.HOT) ? 7 : 3));

    /** Starforged storage blocks; each gives off a faint light. */
    public static final Block STARFORGED_DIAMOND_BLOCK = register("starforged_diamond_block", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND)
                    .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).lightLevel(state -> 4));
    /**
     * Same as the diamond variant except for the emerald map color.
     */
    public static final Block STARFORGED_EMERALD_BLOCK = register("starforged_emerald_block", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.EMERALD)
                    .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).lightLevel(state -> 4));
    /**
     * Destroy time 50 and explosion resistance 1200, the same values as vanilla's netherite block.
     * The three starforged blocks keep the order given in the single insertAfter call.
     */
    public static final Block STARFORGED_NETHERITE_BLOCK = register("starforged_netherite_block", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .requiresCorrectToolForDrops().strength(50.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK).lightLevel(state -> 4));

    /**
     * register() adds no tab entry for this block, and the same is true for the Grave, so neither
     * appears in a creative tab through this class.
     */
    public static final Block HALL_LEDGER = register("hall_ledger", HallLedgerBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS)
                    .strength(2.5F).sound(SoundType.WOOD).noOcclusion());

    /**
     * Inserted after the Lodestone after the Oathstone listener, so it lands between the Lodestone
     * and the Oathstone.
     */
    public static final Block WAYBARREL = register("waybarrel", WaybarrelBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS)
                    .strength(2.5F).sound(SoundType.WOOD).ignitedByLava());

    /**
     * Strength 3.0 and resistance 4.8 are the same values as vanilla's hopper.
     */
    public static final Block COPPER_HOPPER = register("copper_hopper", CopperHopperBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .requiresCorrectToolForDrops().strength(3.0F, 4.8F).sound(SoundType.METAL)
                    .noOcclusion());

    /**
     * A WayfinderLanternBlock with lantern-like properties: constant light 15 and RARE rarity.
     */
    public static final Block WAYFINDER_LANTERN = register("wayfinder_lantern", WayfinderLanternBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).forceSolidOn().strength(3.5F)
                    .sound(SoundType.LANTERN).lightLevel(state -> 15).noOcclusion()
                    .pushReaction(PushReaction.POPPED), Rarity.RARE);

    /**
     * The lambda is stored unevaluated and reads emberCauldronRadius only when the supplier is
     * called. That value becomes the translation's argument, so a radius of 8 fills the
     * placeholder with 8.
     */
    public static final Block EMBER_CAULDRON = register("ember_cauldron", EmberCauldronBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F)
                    .noOcclusion().lightLevel(EmberCauldronBlock::light), Rarity.RARE,
            () -> Component.translatable("boss.ultimateskyblock.ember_cauldron_lore",
                    SkyblockConfig.get().emberCauldronRadius));
    /**
     * Same lore pattern, using soulBrazierRadius read at call time; light is a constant 10.
     */
    public static final Block SOUL_BRAZIER = register("soul_brazier", SoulBrazierBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).requiresCorrectToolForDrops()
                    .strength(3.0F).sound(SoundType.METAL).noOcclusion().lightLevel(state -> 10), Rarity.RARE,
            () -> Component.translatable("boss.ultimateskyblock.soul_brazier_lore",
                    SkyblockConfig.get().soulBrazierRadius));
    /**
     * Same lore pattern with wardingBellRadius; the anvil sound and no light setting set it apart
     * from the other bells.
     */
    public static final Block WARDING_BELL = register("warding_bell", WardingBellBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).requiresCorrectToolForDrops().strength(3.0F)
                    .sound(SoundType.ANVIL).noOcclusion(), Rarity.RARE,
            () -> Component.translatable("boss.ultimateskyblock.warding_bell_lore",
                    SkyblockConfig.get().wardingBellRadius));
    /**
     * Same lore pattern with pearlCageRadius; in the tab it follows the Iron Bars.
     */
    public static final Block PEARL_CAGE = register("pearl_cage", PearlCageBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).requiresCorrectToolForDrops()
                    .strength(3.0F).sound(SoundType.METAL).noOcclusion(), Rarity.RARE,
            () -> Component.translatable("boss.ultimateskyblock.pearl_cage_lore",
                    SkyblockConfig.get().pearlCageRadius));
    /**
     * Unlike the other lore suppliers, this one passes a fixed 64 as the translation argument
     * rather than reading SkyblockConfig.
     */
    public static final Block SILT_BARREL = register("silt_barrel", SiltBarrelBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)
                    .ignitedByLava().noOcclusion(), Rarity.RARE,
            () -> Component.translatable("boss.ultimateskyblock.silt_barrel_lore",
                    64));
    /**
     * Same lore pattern with tideConduitRadius; light comes from TideConduitBlock.light.
     */
    public static final Block TIDE_CONDUIT = register("tide_conduit", TideConduitBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).requiresCorrectToolForDrops().strength(3.0F)
                    .sound(SoundType.GLASS).noOcclusion().lightLevel(TideConduitBlock::light), Rarity.RARE,
            () -> Component.translatable("boss.ultimateskyblock.tide_conduit_lore",
                    SkyblockConfig.get().tideConduitRadius));

    /**
     * Shortest overload, used by most fields: COMMON rarity and no lore.
     */
    private static Block register(String name, Function<BlockBehaviour.Properties, Block> blockFactory,
            BlockBehaviour.Properties properties) {
        // Delegates with COMMON, so these items show the default name color.
        return register(name, blockFactory, properties, Rarity.COMMON);
    }

    /**
     * Overload for blocks that set a rarity but need no lore line.
     */
    private static Block register(String name, Function<BlockBehaviour.Properties, Block> blockFactory,
            BlockBehaviour.Properties properties, Rarity rarity) {
        // A null lore makes the core overload build a plain BlockItem.
        return register(name, blockFactory, properties, rarity, null);
    }

    /**
     * Core registration: registers the block and then its item under the same id. Both registries
     * reject a key that is already taken, so each name may be used only once.
     */
    private static Block register(String name, Function<BlockBehaviour.Properties, Block> blockFactory,
            BlockBehaviour.Properties properties, Rarity rarity, @Nullable Supplier<Component> lore) {
        // Every id uses the ultimateskyblock namespace with the name as its path, so "tally"
        // becomes ultimateskyblock:tally. The name must be a valid path: lower case, with no
        // spaces.
        Identifier id = Identifier.fromNamespaceAndPath("ultimateskyblock", name);
        // Blocks.register puts the block's key on the properties, then passes them to the factory,
        // so constructor references such as TallyBlock::new receive properties that already carry
        // their id.
        Block block = Blocks.register(ResourceKey.create(Registries.BLOCK, id), blockFactory, properties);
        // The block item shares the block's id and carries the rarity and, when given, a lore line.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        // useBlockDescriptionPrefix gives the item the block's translation key, so a single
        // block.ultimateskyblock.<name> entry names both. The rarity sets the name color shown on
        // the item.
        Item.Properties itemProperties = new Item.Properties().setId(itemKey)
                .useBlockDescriptionPrefix().rarity(rarity);
        // The lore supplier is passed to LoreBlockItem without being called, so nothing from
        // SkyblockConfig is read during registration.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                lore == null ? new BlockItem(block, itemProperties)
                        : new LoreBlockItem(block, itemProperties, lore));
        // Returns the block, not the item; the item is reachable only through the item registry
        // under the same id.
        return block;
    }

    /** Routes the block items into vanilla's creative tabs. */
    public static void register() {
        // The Oathstone sits after the Lodestone in Functional Blocks.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.LODESTONE, OATHSTONE));
        // The Tally goes into Redstone Blocks, after the Hopper.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS)
                .register(entries -> entries.insertAfter(Items.HOPPER, TALLY));
        // The Copper Hopper sits next to its vanilla sibling in Redstone Blocks.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS)
                .register(entries -> entries.insertAfter(Items.HOPPER, COPPER_HOPPER));
        // The Stone Familiar stands beside the Oathstone.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(OATHSTONE, STONE_FAMILIAR));
        // The Delver's Lamp hangs after the Lantern.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.LANTERN, DELVERS_LAMP));
        // The stump goes with the logs; the rootways follow the muddy mangrove roots.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.NATURAL_BLOCKS)
                .register(entries -> {
                    // The Stump goes directly after the Oak Log in Natural Blocks.
                    entries.insertAfter(Items.OAK_LOG, STUMP);
                    // One call with two entries keeps the Rootway ahead of the Fungal Rootway
                    // after the Muddy Mangrove Roots.
                    entries.insertAfter(Items.MUDDY_MANGROVE_ROOTS, ROOTWAY, FUNGAL_ROOTWAY);
                });
        // The Sap Tap sits after the Composter.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.COMPOSTER, SAP_TAP));
        // The Scarecrow stands watch among the functional blocks too.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.COMPOSTER, SCARECROW));
        // The Hearth Bell rings beside its vanilla cousin.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.BELL, HEARTH_BELL));
        // Plot pots stand next to their vanilla cousins, the flower pots.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.FLOWER_POT, PLOT_POT));
        // The Soul Jar stands beside the enchanting table.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.ENCHANTING_TABLE, SOUL_JAR));
        // The Buoy sits among the fishing gear.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(entries -> entries.insertAfter(Items.FISHING_ROD, BUOY));
        // The Tide Bell sits after the vanilla Bell.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.BELL, TIDE_BELL));
        // The Seed Chest sits among the storage blocks.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.BARREL, SEED_CHEST));
        // The Waybarrel also sits after the Lodestone.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.LODESTONE, WAYBARREL));
        // The Bonsai Pot sits among the flower pots.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.FLOWER_POT, BONSAI_POT));
        // The Whale Lantern sits beside its soul-fire cousin.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.SOUL_LANTERN, WHALE_LANTERN));
        // The Drowned Bell, the Dutchman's Lamp and the Wisp Jar follow it.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(WHALE_LANTERN, DROWNED_BELL, DUTCHMANS_LAMP, WISP_JAR));
        // The Homecoming and Wayfinder Lanterns and the Eater's Eye follow the Wisp Jar.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(WISP_JAR, HOMECOMING_LANTERN, WAYFINDER_LANTERN, EATERS_EYE));
        // The Ember Cauldron stands among the cauldrons.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.CAULDRON, EMBER_CAULDRON));
        // The Soul Brazier stands among the soul fire.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.SOUL_CAMPFIRE, SOUL_BRAZIER));
        // The Warding Bell rings among its kin.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.BELL, WARDING_BELL));
        // The Pearl Cage stands among the bars.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.IRON_BARS, PEARL_CAGE));
        // The Silt Barrel settles among its kin.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.BARREL, SILT_BARREL));
        // The Tide Conduit sits after the Conduit.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.CONDUIT, TIDE_CONDUIT));
        // Old Hungry's Jaw sits after the Skeleton Skull.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.SKELETON_SKULL, OLD_HUNGRYS_JAW));
        // The Hunt Board and the trophy plinths follow the Lectern.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.LECTERN, HUNT_BOARD, TROPHY_PLINTH, GILDED_TROPHY_PLINTH));
        // Anchors on GILDED_TROPHY_PLINTH, so it only works because the Lectern listener above has
        // already inserted the plinths. The Hitching Post then follows the Gilded Trophy Plinth.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(GILDED_TROPHY_PLINTH, HITCHING_POST));
        // Continues the chain from HITCHING_POST, giving Lectern, Hunt Board, Trophy Plinth,
        // Gilded Trophy Plinth, Hitching Post, Charter Hook. Each call to register() adds another
        // full set of listeners, so a second call would insert every item again.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(HITCHING_POST, CHARTER_HOOK));
        // The Skyforge sits among the smithing gear.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.insertAfter(Items.SMITHING_TABLE, SKYFORGE));
        // The only listener for Building Blocks; it places all three starforged blocks after the
        // Netherite Block in declaration order.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.BUILDING_BLOCKS)
                .register(entries -> entries.insertAfter(Items.NETHERITE_BLOCK, STARFORGED_DIAMOND_BLOCK, STARFORGED_EMERALD_BLOCK, STARFORGED_NETHERITE_BLOCK));
    }
}
