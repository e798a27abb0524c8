// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: all registries by key. Built-in ones come from
// BuiltInRegistries; a data-driven one is put in place when the server loads its data (RegistryDataLoader), and any
// other is created empty the first time it is asked for.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The registries the stand-in server and levels share. */
    Frozen DEFAULT = new ImmutableRegistryAccess();

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }

    interface Frozen extends RegistryAccess {
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> data = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = BuiltInRegistries.byKey(key);
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            // An unknown key gets a new empty registry, where the game's lookup gives empty.
            return Optional.of((Registry<E>) data.computeIfAbsent(key, k -> new MappedRegistry((ResourceKey) k)));
        }

        /** Puts a freshly loaded data-driven registry in place of the one under its key. */
        public void put(Registry<?> registry) {
            data.put(registry.key(), registry);
        }
    }
}
