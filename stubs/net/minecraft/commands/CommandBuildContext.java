// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: the registries command arguments resolve against.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface CommandBuildContext extends HolderLookup.Provider {
    /** Over the shared stand-in registries. */
    static CommandBuildContext simple() {
        return simple(net.minecraft.core.RegistryAccess.DEFAULT);
    }

    /**
     * Takes no feature flags, while the game's simple also takes the enabled features and filters
     * the lookups by them.
     */
    static CommandBuildContext simple(HolderLookup.Provider provider) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return provider.lookup(key);
            }
        };
    }
}
