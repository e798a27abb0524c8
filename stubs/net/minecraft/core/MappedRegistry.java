// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: the plain-map Registry behind every stand-in registry.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** With a default id, lookups of a missing id give the default's value (as for items and blocks). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> existing = byId.get(entryKey.identifier());
        if (existing != null) {
            if (existing.isBound() && existing.value() != value) {
                throw new IllegalStateException("Duplicate registration of " + entryKey);
            }
            existing.bindValue(value);
            byValue.put(value, existing);
            if (!byIndex.contains(value)) byIndex.add(value);
            return existing;
        }
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        byIndex.add(value);
        return ref;
    }

    private T fallback() {
        if (defaultId == null) return null;
        Holder.Reference<T> d = byId.get(defaultId);
        return d == null || !d.isBound() ? null : d.value();
    }

    @Override public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    /**
     * Finds the value by equals in a list scan, where Minecraft's registry looks ids up in an
     * identity map, so here two equal but distinct values share the first one's id.
     */
    @Override public int getId(T value) { return byIndex.indexOf(value); }

    @Override public T byId(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id) : fallback(); }

    @Override public T getValue(Identifier id) {
        if (id == null) return fallback();
        Holder.Reference<T> ref = byId.get(id);
        return ref != null && ref.isBound() ? ref.value() : fallback();
    }

    @Override public T getValue(ResourceKey<T> k) { return k == null ? fallback() : getValue(k.identifier()); }

    @Override public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null && ref.isBound() ? Optional.of(ref.value()) : Optional.empty();
    }

    @Override public Optional<T> getOptional(ResourceKey<T> k) { return k == null ? Optional.empty() : getOptional(k.identifier()); }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }

    @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override public Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId.values()) if (r.isBound()) out.put(r.key(), r.value());
        return out.entrySet();
    }

    @Override public int size() { return byIndex.size(); }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : List.copyOf(set.contents());
    }

    @Override public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> values, boolean replace) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        if (replace) {
            for (Holder<T> h : set.contents) if (h instanceof Holder.Reference<T> r) r.tags.remove(tag);
            set.contents.clear();
        }
        for (Holder<T> h : values) {
            if (!set.contents.contains(h)) set.contents.add(h);
            if (h instanceof Holder.Reference<T> r) r.tags.add(tag);
        }
    }

    @Override public Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream().filter(Holder.Reference::isBound).collect(Collectors.toList()).stream();
    }

    @Override public Stream<HolderSet.Named<T>> listTags() { return List.copyOf(tags.values()).stream(); }

    @Override public Iterator<T> iterator() { return List.copyOf(byIndex).iterator(); }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
