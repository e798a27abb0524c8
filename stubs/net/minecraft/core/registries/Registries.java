// Stand-in for Minecraft's net.minecraft.core.registries.Registries: the keys of the registries the mod names.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;

public final class Registries {
    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
    }

    public static final ResourceKey<Registry<net.minecraft.world.item.Item>> ITEM = key("item");
    public static final ResourceKey<Registry<net.minecraft.world.level.block.Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<net.minecraft.world.level.material.Fluid>> FLUID = key("fluid");
    public static final ResourceKey<Registry<net.minecraft.world.entity.EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE = key("data_component_type");
    public static final ResourceKey<Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>>> BLOCK_ENTITY_TYPE = key("block_entity_type");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = key("particle_type");
    public static final ResourceKey<Registry<TicketType>> TICKET_TYPE = key("ticket_type");
    public static final ResourceKey<Registry<MapCodec<? extends net.minecraft.world.level.storage.loot.predicates.LootItemCondition>>> LOOT_CONDITION_TYPE = key("loot_condition_type");
    public static final ResourceKey<Registry<MapCodec<? extends net.minecraft.world.level.storage.loot.functions.LootItemFunction>>> LOOT_FUNCTION_TYPE = key("loot_function_type");
    public static final ResourceKey<Registry<net.minecraft.advancements.triggers.CriterionTrigger<?>>> TRIGGER_TYPE = key("trigger_type");
    public static final ResourceKey<Registry<MapCodec<? extends net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor>>> STRUCTURE_PROCESSOR = key("worldgen/structure_processor");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>> STRUCTURE_PIECE = key("worldgen/structure_piece");
    public static final ResourceKey<Registry<net.minecraft.stats.StatType<?>>> STAT_TYPE = key("stat_type");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>>> STRUCTURE_TYPE = key("worldgen/structure_type");

    public static final ResourceKey<Registry<net.minecraft.world.entity.ai.attributes.Attribute>> ATTRIBUTE = key("attribute");
    public static final ResourceKey<Registry<net.minecraft.world.level.block.entity.BannerPattern>> BANNER_PATTERN = key("banner_pattern");
    public static final ResourceKey<Registry<net.minecraft.world.level.biome.Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.NoiseGeneratorSettings>> NOISE_SETTINGS = key("worldgen/noise_settings");
    public static final ResourceKey<Registry<net.minecraft.world.damagesource.DamageType>> DAMAGE_TYPE = key("damage_type");
    public static final ResourceKey<Registry<net.minecraft.world.level.Level>> DIMENSION = key("dimension");
    public static final ResourceKey<Registry<net.minecraft.world.level.dimension.LevelStem>> LEVEL_STEM = key("dimension");
    public static final ResourceKey<Registry<net.minecraft.world.item.enchantment.Enchantment>> ENCHANTMENT = key("enchantment");
    public static final ResourceKey<Registry<net.minecraft.world.level.storage.loot.LootTable>> LOOT_TABLE = key("loot_table");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList>> PROCESSOR_LIST = key("worldgen/processor_list");
    public static final ResourceKey<Registry<net.minecraft.world.item.crafting.Recipe<?>>> RECIPE = key("recipe");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.Structure>> STRUCTURE = key("worldgen/structure");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.StructureSet>> STRUCTURE_SET = key("worldgen/structure_set");
    public static final ResourceKey<Registry<net.minecraft.world.item.trading.TradeSet>> TRADE_SET = key("trade_set");
    public static final ResourceKey<Registry<net.minecraft.world.item.equipment.trim.TrimMaterial>> TRIM_MATERIAL = key("trim_material");
    public static final ResourceKey<Registry<net.minecraft.world.item.trading.VillagerTrade>> VILLAGER_TRADE = key("villager_trade");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.presets.WorldPreset>> WORLD_PRESET = key("worldgen/world_preset");
}
