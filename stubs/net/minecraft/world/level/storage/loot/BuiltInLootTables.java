// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: keys of vanilla loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds just two of the game's loot table keys.
 */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> NETHER_BRIDGE = key("chests/nether_bridge");
    public static final ResourceKey<LootTable> HARVEST_SWEET_BERRY_BUSH = key("harvest/sweet_berry_bush");

    private BuiltInLootTables() {}

    private static ResourceKey<LootTable> key(String name) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(name));
    }
}
