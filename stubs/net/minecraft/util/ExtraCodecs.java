// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: a few extra codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.intRange(min, max);
    }

    /** A list written as a bare element when it has one element, read from either form. */
    public static <E> Codec<List<E>> compactListCodec(Codec<E> element) {
        Codec<List<E>> list = element.listOf();
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                return input.size() == 1 ? element.encodeStart(ops, input.get(0)) : list.encodeStart(ops, input);
            }

            @Override
            public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                DataResult<List<E>> asList = list.parse(ops, input);
                if (asList.isSuccess()) return asList;
                return element.parse(ops, input).map(List::of);
            }
        };
    }

    /** Ids mapped to values, filled in after start-up (as renderer types are). */
    public static class LateBoundIdMapper<I, V> {
        private final java.util.Map<I, V> byId = new java.util.LinkedHashMap<>();
        private final java.util.Map<V, I> idOf = new java.util.HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            byId.put(id, value);
            idOf.put(value, id);
            return this;
        }

        public V get(I id) { return byId.get(id); }

        public I getId(V value) { return idOf.get(value); }

        public java.util.Set<I> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    }
}
