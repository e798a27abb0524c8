// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the vanilla component types the mod names,
// registered in BuiltInRegistries.DATA_COMPONENT_TYPE; those with a codec are saved with an ItemStack.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.*;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), type);
    }

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DataComponentType<Integer> DAMAGE = register("damage", DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    /**
     * With no codec, isTransient() is true here, unlike the game, where this type has a persistent
     * codec. The same holds below for ENCHANTABLE, REPAIRABLE, TOOLTIP_DISPLAY, CONSUMABLE,
     * USE_REMAINDER, TOOL, WEAPON, BLOCKS_ATTACKS, EQUIPPABLE, GLIDER, DEATH_PROTECTION, MAP_ID,
     * CHARGED_PROJECTILES, POTION_CONTENTS and LODESTONE_TRACKER.
     */
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", DataComponentType.<Unit>builder().build());
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder().persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)).build());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponentType.<Component>builder().persistent(ComponentSerialization.CODEC).build());
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", DataComponentType.<Component>builder().persistent(ComponentSerialization.CODEC).build());
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", DataComponentType.<Identifier>builder().persistent(Identifier.CODEC).build());
    public static final DataComponentType<ItemLore> LORE = register("lore", DataComponentType.<ItemLore>builder().persistent(ComponentSerialization.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines)).build());
    /**
     * A name that matches no Rarity constant makes valueOf throw IllegalArgumentException during
     * decoding, where the game's codec returns an error result.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", DataComponentType.<Rarity>builder().persistent(Codec.STRING.xmap(s -> Rarity.valueOf(s.toUpperCase(java.util.Locale.ROOT)), Rarity::getSerializedName)).build());
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", DataComponentType.<ItemEnchantments>builder().persistent(ItemEnchantments.CODEC).build());
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", DataComponentType.<ItemEnchantments>builder().persistent(ItemEnchantments.CODEC).build());
    public static final DataComponentType<Enchantable> ENCHANTABLE = register("enchantable", DataComponentType.<Enchantable>builder().build());
    public static final DataComponentType<Repairable> REPAIRABLE = register("repairable", DataComponentType.<Repairable>builder().build());
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", DataComponentType.<CustomModelData>builder().persistent(CustomModelData.CODEC).build());
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display", DataComponentType.<TooltipDisplay>builder().build());
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build());
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", DataComponentType.<ItemAttributeModifiers>builder().persistent(ItemAttributeModifiers.CODEC).build());
    public static final DataComponentType<FoodProperties> FOOD = register("food", DataComponentType.<FoodProperties>builder().persistent(FoodProperties.DIRECT_CODEC).build());
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", DataComponentType.<Consumable>builder().build());
    public static final DataComponentType<UseRemainder> USE_REMAINDER = register("use_remainder", DataComponentType.<UseRemainder>builder().build());
    public static final DataComponentType<Tool> TOOL = register("tool", DataComponentType.<Tool>builder().build());
    public static final DataComponentType<Weapon> WEAPON = register("weapon", DataComponentType.<Weapon>builder().build());
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks", DataComponentType.<BlocksAttacks>builder().build());
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", DataComponentType.<Equippable>builder().build());
    public static final DataComponentType<Unit> GLIDER = register("glider", DataComponentType.<Unit>builder().build());
    public static final DataComponentType<DeathProtection> DEATH_PROTECTION = register("death_protection", DataComponentType.<DeathProtection>builder().build());
    public static final DataComponentType<Unit> COOKING_FUEL = register("cooking_fuel", DataComponentType.<Unit>builder().build());
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", DataComponentType.<DyedItemColor>builder().persistent(Codec.INT.xmap(DyedItemColor::new, DyedItemColor::rgb)).build());
    public static final DataComponentType<MapId> MAP_ID = register("map_id", DataComponentType.<MapId>builder().build());
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", DataComponentType.<ChargedProjectiles>builder().build());
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", DataComponentType.<WrittenBookContent>builder().persistent(WrittenBookContent.CODEC).build());
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", DataComponentType.<PotionContents>builder().build());
    public static final DataComponentType<OminousBottleAmplifier> OMINOUS_BOTTLE_AMPLIFIER = register("ominous_bottle_amplifier", DataComponentType.<OminousBottleAmplifier>builder().persistent(Codec.INT.xmap(OminousBottleAmplifier::new, OminousBottleAmplifier::value)).build());
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker", DataComponentType.<LodestoneTracker>builder().build());
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", DataComponentType.<BannerPatternLayers>builder().persistent(BannerPatternLayers.CODEC).build());
    public static final DataComponentType<net.minecraft.core.HolderSet<BannerPattern>> PROVIDES_BANNER_PATTERNS = register("provides_banner_patterns", DataComponentType.<net.minecraft.core.HolderSet<BannerPattern>>builder().build());
    public static final DataComponentType<PotDecorations> POT_DECORATIONS = register("pot_decorations", DataComponentType.<PotDecorations>builder().persistent(PotDecorations.CODEC).build());
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", DataComponentType.<ItemContainerContents>builder().persistent(ItemContainerContents.CODEC).build());
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", DataComponentType.<BlockItemStateProperties>builder().persistent(BlockItemStateProperties.CODEC).build());
}
