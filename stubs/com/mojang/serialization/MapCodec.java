// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: encodes a value as named fields of a map
// (a record's fields, or one field). Fields are kept in a Map<String, T> of the DynamicOps form T; codec() turns
// it into a Codec of a whole map value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public abstract class MapCodec<A> {

    /** Reads this codec's fields out of {@code input}. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes this codec's fields into {@code prefix} (which it changes) and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix);

    /** The field names this codec reads and writes (as far as known). */
    public Stream<String> keys() {
        // This stub lists no keys unless a codec overrides this. In the library, keys takes a
        // DynamicOps and every codec supplies its own.
        return Stream.empty();
    }

    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        final MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
                final Map<String, T> fields = new LinkedHashMap<>();
                final DataResult<Map<String, T>> r = self.encode(input, ops, fields);
                final T map = ops.createMap(fields);
                return r.isSuccess() ? DataResult.success(map) : DataResult.error(() -> r.error().orElseThrow().message(), map);
            }

            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(fields -> self.decode(ops, fields));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    public <S> MapCodec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        final MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final S input, final DynamicOps<T> ops, final Map<String, T> prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public Stream<String> keys() {
                return self.keys();
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    public static <A> MapCodec<A> unit(final A value) {
        return unit(() -> value);
    }

    /** Decodes to a value from {@code value} whatever the fields, and writes no field. */
    public static <A> MapCodec<A> unit(final Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final A input, final DynamicOps<T> ops, final Map<String, T> prefix) {
                return DataResult.success(prefix);
            }

            @Override
            public String toString() {
                return "UnitCodec";
            }
        };
    }
}
