// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes a value into any DynamicOps form and
// decodes it back. An implementation provides encodeStart and parse; the rest builds on them.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = Codecs.primitive("Bool", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = Codecs.number("Int", DynamicOps::createInt, Number::intValue);
    Codec<Long> LONG = Codecs.number("Long", DynamicOps::createLong, Number::longValue);
    Codec<Float> FLOAT = Codecs.number("Float", DynamicOps::createFloat, Number::floatValue);
    Codec<Double> DOUBLE = Codecs.number("Double", DynamicOps::createDouble, Number::doubleValue);
    Codec<String> STRING = Codecs.primitive("String", DynamicOps::createString, DynamicOps::getStringValue);
    Codec<IntStream> INT_STREAM = Codecs.primitive("IntStream", DynamicOps::createIntList, DynamicOps::getIntStream);
    Codec<LongStream> LONG_STREAM = Codecs.primitive("LongStream", DynamicOps::createLongList, DynamicOps::getLongStream);
    Codec<ByteBuffer> BYTE_BUFFER = Codecs.primitive("ByteBuffer", DynamicOps::createByteList, DynamicOps::getByteBuffer);

    /** INT limited to [min, max]; values outside fail both ways. */
    static Codec<Integer> intRange(final int min, final int max) {
        final Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v);
        return INT.flatXmap(check, check);
    }

    /** A value written as the string {@code toString} gives and read back through {@code fromString}. */
    static <E> Codec<E> stringResolver(final Function<E, String> toString, final Function<String, E> fromString) {
        return STRING.flatXmap(name -> {
            E value;
            // A fromString that throws a RuntimeException is read here as an unknown name;
            // DataFixerUpper's stringResolver does not catch it, so the exception reaches the
            // caller.
            try {
                value = fromString.apply(name);
            } catch (final RuntimeException e) {
                value = null;
            }
            final E found = value;
            return found == null ? DataResult.error(() -> "Unknown element name: " + name) : DataResult.success(found);
        }, e -> {
            final String name = toString.apply(e);
            return name == null ? DataResult.error(() -> "Element with unknown name: " + e) : DataResult.success(name);
        });
    }

    /** A map of any keys (written as strings) to values; decodes to an unmodifiable, ordered map. */
    static <K, V> Codec<Map<K, V>> unboundedMap(final Codec<K> keyCodec, final Codec<V> elementCodec) {
        return Codecs.map(keyCodec, elementCodec);
    }

    default Codec<List<A>> listOf() {
        return Codecs.list(this);
    }

    default MapCodec<A> fieldOf(final String name) {
        return Codecs.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(final String name) {
        return Codecs.optionalField(name, this, false);
    }

    /** Absent reads as {@code defaultValue}; a value equal to it is not written. */
    default MapCodec<A> optionalFieldOf(final String name, final A defaultValue) {
        return Codecs.withDefault(Codecs.optionalField(name, this, false), defaultValue);
    }

    /** Like optionalFieldOf, but a present value that does not decode also reads as absent. */
    default MapCodec<Optional<A>> lenientOptionalFieldOf(final String name) {
        return Codecs.optionalField(name, this, true);
    }

    default MapCodec<A> lenientOptionalFieldOf(final String name, final A defaultValue) {
        return Codecs.withDefault(Codecs.optionalField(name, this, true), defaultValue);
    }

    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(final Function<? super A, ? extends DataResult<? extends S>> to,
            final Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(final Function<? super A, ? extends S> to,
            final Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(final Function<? super A, ? extends DataResult<? extends S>> to,
            final Function<? super S, ? extends DataResult<? extends A>> from) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final S input) {
                return from.apply(input).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(final DynamicOps<T> ops, final T input) {
                return self.parse(ops, input).flatMap(a -> Codecs.widen(to.apply(a)));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    default Codec<A> validate(final Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** Decoding failures fall back to {@code value}. */
    default Codec<A> orElse(final A value) {
        return orElseGet(() -> value);
    }

    default Codec<A> orElseGet(final Supplier<? extends A> value) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
                return self.encodeStart(ops, input);
            }

            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                final DataResult<A> r = self.parse(ops, input);
                return r.isSuccess() ? r : DataResult.success(value.get());
            }
        };
    }

    /** A value of several kinds: {@code typeKey} holds its kind (in this codec), the kind's map codec the other fields. */
    default <E> Codec<E> dispatch(final String typeKey, final Function<? super E, ? extends A> type,
            final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final E input) {
                final A kind = type.apply(input);
                return self.encodeStart(ops, kind).flatMap(written -> {
                    final Map<String, T> fields = new java.util.LinkedHashMap<>();
                    fields.put(typeKey, written);
                    return ((MapCodec<E>) codec.apply(kind)).encode(input, ops, fields).map(ops::createMap);
                });
            }

            @Override
            public <T> DataResult<E> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(fields -> {
                    final T kind = fields.get(typeKey);
                    if (kind == null) return DataResult.error(() -> "Missing " + typeKey + " in " + input);
                    return self.parse(ops, kind).flatMap(a -> Codecs.widen(codec.apply(a).decode(ops, fields)));
                });
            }
        };
    }

    /** A codec that always decodes to the same value and encodes to nothing. */
    static <A> Codec<A> unit(final A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(final Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }
}
