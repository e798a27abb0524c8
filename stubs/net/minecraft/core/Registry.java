// Stand-in for Minecraft's net.minecraft.core.Registry: named values looked up by id, key or value.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, IdMap<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    Set<Identifier> keySet();

    Set<java.util.Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    Holder<T> wrapAsHolder(T value);

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    /** Puts the given values into a tag (what loading a tag file does in the game); with replace, they are all it holds. */
    void bindTag(TagKey<T> tag, java.util.List<Holder<T>> values, boolean replace);

    default void bindTag(TagKey<T> tag, java.util.List<Holder<T>> values) { bindTag(tag, values, false); }

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }

    default boolean containsKey(Identifier id) { return get(id).isPresent(); }

    default boolean containsKey(ResourceKey<T> key) { return get(key).isPresent(); }

    default Stream<T> stream() { return java.util.stream.StreamSupport.stream(spliterator(), false); }

    default Optional<Holder.Reference<T>> getRandom(net.minecraft.util.RandomSource random) {
        java.util.List<Holder.Reference<T>> all = listElements().toList();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }

    default Codec<T> byNameCodec() {
        // Encoding an unregistered value gives getKey's result (null, or the default id) here; the
        // game's codec reports an error.
        return Identifier.CODEC.comapFlatMap(
                id -> {
                    T v = get(id).map(Holder.Reference::value).orElse(null);
                    return v != null ? com.mojang.serialization.DataResult.success(v)
                            : com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id);
                },
                this::getKey);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.registerEntry(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerEntry(key, value);
    }
}
