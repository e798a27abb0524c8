// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: a registry name plus an element id. As in the game, there
// is one key object for each pair, so keys may be compared with ==.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.network.codec.StreamCodec;

import java.util.Optional;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    /**
     * Keeps every key ever created, where the game's table holds its keys weakly so unused ones
     * can be dropped.
     */
    private static final java.util.Map<String, ResourceKey<?>> VALUES = new java.util.concurrent.ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return intern(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return intern(ROOT, id);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + id, k -> new ResourceKey<>(registryName, id));
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), ResourceKey::identifier);
    }

    public static <T> StreamCodec<ByteBuf, ResourceKey<T>> streamCodec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.STREAM_CODEC.map(id -> create(registry, id), ResourceKey::identifier);
    }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }

    /** The key of the registry this key belongs to. */
    public <E> ResourceKey<Registry<E>> registryKey() { return createRegistryKey(registryName); }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
        return registryName.equals(registry.identifier);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && registryName.equals(k.registryName) && identifier.equals(k.identifier);
    }
    @Override public int hashCode() { return 31 * registryName.hashCode() + identifier.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
