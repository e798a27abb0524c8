// Stand-in for Minecraft's net.minecraft.stats.Stats: the vanilla stat types and custom stats the mod names.
package net.minecraft.stats;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Stat types are registered in BuiltInRegistries.STAT_TYPE ("minecraft:mined", "minecraft:used", ...). */
public final class Stats {
    /** The custom stats (play time and such), keyed by their own id. */
    public static final Registry<Identifier> CUSTOM_STAT = new MappedRegistry<>(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("custom_stat")));

    public static final StatType<Block> BLOCK_MINED = makeType("mined", BuiltInRegistries.BLOCK);
    public static final StatType<Item> ITEM_CRAFTED = makeType("crafted", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = makeType("used", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_PICKED_UP = makeType("picked_up", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.entity.EntityType<?>> ENTITY_KILLED = makeType("killed", BuiltInRegistries.ENTITY_TYPE);
    /**
     * Custom stats live in this class's own registry here, where the game keeps them in
     * BuiltInRegistries.CUSTOM_STAT.
     */
    public static final StatType<Identifier> CUSTOM = makeType("custom", CUSTOM_STAT);

    public static final Identifier PLAY_TIME = makeCustomStat("play_time");
    public static final Identifier DEATHS = makeCustomStat("deaths");
    public static final Identifier TIME_SINCE_DEATH = makeCustomStat("time_since_death");
    public static final Identifier TIME_SINCE_REST = makeCustomStat("time_since_rest");

    private Stats() {
    }

    /** Loads the class, so the stat types and custom stats are registered (the game's bootstrap does this). */
    public static void bootstrap() {
    }

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(CUSTOM_STAT, id, id);
        CUSTOM.get(id);
        return id;
    }

    private static <T> StatType<T> makeType(String name, Registry<T> registry) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, Identifier.withDefaultNamespace(name),
                new StatType<>(registry, Component.translatable("stat_type.minecraft." + name)));
    }
}
