// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: DynamicOps that also know the registries, so
// codecs of registry entries can resolve ids.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public HolderLookup.Provider lookupProvider() {
        return lookupProvider;
    }

    public <E> java.util.Optional<HolderLookup.RegistryLookup<E>> lookup(ResourceKey<? extends net.minecraft.core.Registry<? extends E>> key) {
        return lookupProvider.<E>lookup(key).map(r -> r);
    }
}
