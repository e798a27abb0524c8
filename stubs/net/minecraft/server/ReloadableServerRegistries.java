// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: data-pack registries such as loot tables.
package net.minecraft.server;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final MinecraftServer server;

        public Holder(MinecraftServer server) {
            this.server = server;
        }

        /** The loot table registered under the key in the server's registries, or the empty table. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return server.registryAccess().lookupOrThrow(Registries.LOOT_TABLE).getOptional(key).orElse(LootTable.EMPTY);
        }
    }
}
