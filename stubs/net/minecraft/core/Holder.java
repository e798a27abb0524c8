// Stand-in for Minecraft's net.minecraft.core.Holder: a registry entry (or a direct value) that can be asked for its key and tags.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    default boolean isBound() { return true; }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(TagKey<T> tag) { return false; }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Unbound holder: " + key);
            return value;
        }
        void bindValue(T value) { this.value = value; }
        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        /**
         * A reference with no tags bound answers false here, while Minecraft's Holder.Reference
         * throws an IllegalStateException when asked before its tags are bound.
         */
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
