// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod names, registered in
// BuiltInRegistries.SOUND_EVENT (their ids are the constant names in lower case, not the game's dotted ids).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    private static SoundEvent register(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> holder(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent ANVIL_USE = register("anvil_use");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = holder("armor_equip_iron");
    public static final SoundEvent AZALEA_LEAVES_BREAK = register("azalea_leaves_break");
    public static final SoundEvent AZALEA_LEAVES_HIT = register("azalea_leaves_hit");
    public static final SoundEvent BARREL_CLOSE = register("barrel_close");
    public static final SoundEvent BARREL_OPEN = register("barrel_open");
    public static final SoundEvent BELL_BLOCK = register("bell_block");
    public static final SoundEvent BELL_RESONATE = register("bell_resonate");
    public static final SoundEvent BLAZE_AMBIENT = register("blaze_ambient");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BOGGED_AMBIENT = register("bogged_ambient");
    public static final SoundEvent BONE_BLOCK_BREAK = register("bone_block_break");
    public static final SoundEvent BONE_MEAL_USE = register("bone_meal_use");
    public static final SoundEvent BOOK_PAGE_TURN = register("book_page_turn");
    public static final SoundEvent BOOK_PUT = register("book_put");
    public static final SoundEvent BREEZE_IDLE_GROUND = register("breeze_idle_ground");
    public static final SoundEvent BUCKET_EMPTY_FISH = register("bucket_empty_fish");
    public static final SoundEvent BUCKET_EMPTY_LAVA = register("bucket_empty_lava");
    public static final SoundEvent BUCKET_FILL_LAVA = register("bucket_fill_lava");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = register("bundle_drop_contents");
    public static final SoundEvent BUNDLE_INSERT = register("bundle_insert");
    public static final SoundEvent BUNDLE_REMOVE_ONE = register("bundle_remove_one");
    public static final SoundEvent CAMPFIRE_CRACKLE = register("campfire_crackle");
    public static final SoundEvent CHAIN_PLACE = register("chain_place");
    public static final SoundEvent COMPOSTER_FILL_SUCCESS = register("composter_fill_success");
    public static final SoundEvent COPPER_PLACE = register("copper_place");
    public static final SoundEvent CREAKING_AMBIENT = register("creaking_ambient");
    public static final SoundEvent CREEPER_PRIMED = register("creeper_primed");
    public static final SoundEvent CROP_BREAK = register("crop_break");
    public static final SoundEvent CROP_PLANTED = register("crop_planted");
    public static final SoundEvent DECORATED_POT_INSERT = register("decorated_pot_insert");
    public static final SoundEvent DISPENSER_FAIL = register("dispenser_fail");
    public static final SoundEvent DROWNED_AMBIENT = register("drowned_ambient");
    public static final SoundEvent ELDER_GUARDIAN_AMBIENT = register("elder_guardian_ambient");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent ENDERMAN_STARE = register("enderman_stare");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ENDERMITE_AMBIENT = register("endermite_ambient");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
    public static final SoundEvent EVOKER_AMBIENT = register("evoker_ambient");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire_extinguish");
    public static final SoundEvent FISHING_BOBBER_RETRIEVE = register("fishing_bobber_retrieve");
    public static final SoundEvent FISHING_BOBBER_SPLASH = register("fishing_bobber_splash");
    public static final SoundEvent FISHING_BOBBER_THROW = register("fishing_bobber_throw");
    public static final SoundEvent FISH_SWIM = register("fish_swim");
    public static final SoundEvent FUNGUS_PLACE = register("fungus_place");
    public static final SoundEvent FURNACE_FIRE_CRACKLE = register("furnace_fire_crackle");
    public static final Holder.Reference<SoundEvent> GENERIC_EAT = holder("generic_eat");
    public static final SoundEvent GENERIC_SPLASH = register("generic_splash");
    public static final SoundEvent GHAST_WARN = register("ghast_warn");
    public static final SoundEvent GRASS_PLACE = register("grass_place");
    public static final SoundEvent GRINDSTONE_USE = register("grindstone_use");
    public static final SoundEvent GUARDIAN_AMBIENT = register("guardian_ambient");
    public static final SoundEvent HEAVY_CORE_PLACE = register("heavy_core_place");
    public static final Holder.Reference<SoundEvent> HOE_TILL = holder("hoe_till");
    public static final SoundEvent HOGLIN_ANGRY = register("hoglin_angry");
    public static final SoundEvent HONEY_BLOCK_PLACE = register("honey_block_place");
    public static final Holder.Reference<SoundEvent> ITEM_BREAK = holder("item_break");
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = register("item_frame_add_item");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("item_frame_remove_item");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava_extinguish");
    public static final SoundEvent LAVA_POP = register("lava_pop");
    public static final SoundEvent LEAD_TIED = register("lead_tied");
    public static final SoundEvent LEAD_UNTIED = register("lead_untied");
    public static final SoundEvent LODESTONE_COMPASS_LOCK = register("lodestone_compass_lock");
    public static final SoundEvent MAGMA_CUBE_SQUISH = register("magma_cube_squish");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = holder("note_block_bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = holder("note_block_chime");
    public static final SoundEvent PARCHED_AMBIENT = register("parched_ambient");
    public static final SoundEvent PHANTOM_SWOOP = register("phantom_swoop");
    public static final SoundEvent PIGLIN_ANGRY = register("piglin_angry");
    public static final SoundEvent PILLAGER_AMBIENT = register("pillager_ambient");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("player_attack_knockback");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_BURP = register("player_burp");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final Holder.Reference<SoundEvent> RAID_HORN = holder("raid_horn");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted_dirt_break");
    public static final SoundEvent ROOTED_DIRT_PLACE = register("rooted_dirt_place");
    public static final SoundEvent ROOTS_PLACE = register("roots_place");
    public static final Holder.Reference<SoundEvent> SHIELD_BLOCK = holder("shield_block");
    public static final Holder.Reference<SoundEvent> SHIELD_BREAK = holder("shield_break");
    public static final SoundEvent SHULKER_AMBIENT = register("shulker_ambient");
    public static final SoundEvent SILVERFISH_AMBIENT = register("silverfish_ambient");
    public static final SoundEvent SKELETON_AMBIENT = register("skeleton_ambient");
    public static final SoundEvent SLIME_SQUISH = register("slime_squish");
    public static final SoundEvent SMITHING_TABLE_USE = register("smithing_table_use");
    public static final SoundEvent SMOKER_SMOKE = register("smoker_smoke");
    public static final SoundEvent SPIDER_AMBIENT = register("spider_ambient");
    public static final SoundEvent SPLASH_POTION_BREAK = register("splash_potion_break");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = register("stone_button_click_on");
    public static final SoundEvent STRAY_AMBIENT = register("stray_ambient");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final SoundEvent UI_BUTTON_CLICK = register("ui_button_click");
    public static final SoundEvent UI_STONECUTTER_TAKE_RESULT = register("ui_stonecutter_take_result");
    public static final SoundEvent VEX_CHARGE = register("vex_charge");
    public static final SoundEvent VILLAGER_WORK_CARTOGRAPHER = register("villager_work_cartographer");
    public static final SoundEvent VINDICATOR_AMBIENT = register("vindicator_ambient");
    public static final SoundEvent WANDERING_TRADER_AMBIENT = register("wandering_trader_ambient");
    public static final SoundEvent WANDERING_TRADER_DISAPPEARED = register("wandering_trader_disappeared");
    public static final SoundEvent WANDERING_TRADER_NO = register("wandering_trader_no");
    public static final SoundEvent WANDERING_TRADER_REAPPEARED = register("wandering_trader_reappeared");
    public static final SoundEvent WANDERING_TRADER_TRADE = register("wandering_trader_trade");
    public static final SoundEvent WANDERING_TRADER_YES = register("wandering_trader_yes");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WEATHER_RAIN = register("weather_rain");
    public static final SoundEvent WEATHER_RAIN_ABOVE = register("weather_rain_above");
    public static final SoundEvent WITCH_AMBIENT = register("witch_ambient");
    public static final SoundEvent WITHER_AMBIENT = register("wither_ambient");
    public static final SoundEvent WITHER_SKELETON_AMBIENT = register("wither_skeleton_ambient");
    public static final SoundEvent WOOD_BREAK = register("wood_break");
    public static final SoundEvent WOOD_HIT = register("wood_hit");
    public static final SoundEvent ZOGLIN_ANGRY = register("zoglin_angry");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = register("zombie_attack_wooden_door");
    public static final SoundEvent ZOMBIFIED_PIGLIN_ANGRY = register("zombified_piglin_angry");
}
