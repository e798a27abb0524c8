// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static registries, as plain maps.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> ALL = new ConcurrentHashMap<>();

    /**
     * Each registry is kept only in this map, while the game also registers it in
     * BuiltInRegistries.REGISTRY.
     */
    private static <T> Registry<T> make(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> r = new MappedRegistry<>(key);
        ALL.put(key, r);
        return r;
    }

    private static <T> Registry<T> defaulted(ResourceKey<Registry<T>> key, String defaultId) {
        MappedRegistry<T> r = new MappedRegistry<>(key, Identifier.withDefaultNamespace(defaultId));
        ALL.put(key, r);
        return r;
    }

    /** The built-in registry with this key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        return ALL.get(key);
    }

    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<net.minecraft.world.item.Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = make(Registries.TICKET_TYPE);
    public static final Registry<MapCodec<? extends net.minecraft.world.level.storage.loot.predicates.LootItemCondition>> LOOT_CONDITION_TYPE = make(Registries.LOOT_CONDITION_TYPE);
    public static final Registry<MapCodec<? extends net.minecraft.world.level.storage.loot.functions.LootItemFunction>> LOOT_FUNCTION_TYPE = make(Registries.LOOT_FUNCTION_TYPE);
    public static final Registry<net.minecraft.advancements.triggers.CriterionTrigger<?>> TRIGGER_TYPES = make(Registries.TRIGGER_TYPE);
    public static final Registry<MapCodec<? extends net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor>> STRUCTURE_PROCESSOR = make(Registries.STRUCTURE_PROCESSOR);
    public static final Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> STRUCTURE_PIECE = make(Registries.STRUCTURE_PIECE);
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = make(Registries.STAT_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = make(Registries.STRUCTURE_TYPE);

    static {
        // The vanilla loot condition, loot function and structure types, registered with their registries as in the game's bootstrap.
        net.minecraft.world.level.storage.loot.predicates.LootItemConditions.bootstrap();
        net.minecraft.world.level.storage.loot.functions.LootItemFunctions.bootstrap();
        // Only the stronghold structure type is registered here, while the game registers every
        // vanilla structure type.
        Registry.register(STRUCTURE_TYPE, "stronghold", net.minecraft.world.level.levelgen.structure.StructureType.STRONGHOLD);
    }
}
