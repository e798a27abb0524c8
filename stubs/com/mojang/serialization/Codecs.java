// Stand-in for DataFixerUpper's built-in codec implementations (primitives, lists, maps, fields); used by Codec.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

final class Codecs {
    private Codecs() {}

    interface Enc<A> {
        <T> T create(DynamicOps<T> ops, A value);
    }

    interface Dec<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    @SuppressWarnings("unchecked")
    static <R> DataResult<R> widen(final DataResult<? extends R> r) {
        return (DataResult<R>) r;
    }

    static <A> Codec<A> primitive(final String name, final Enc<A> enc, final Dec<A> dec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
                // A null input gives an error result in this stub, while in DataFixerUpper the
                // numeric codecs unbox it and throw a NullPointerException.
                if (input == null) return DataResult.error(() -> "Cannot encode null as " + name);
                return DataResult.success(enc.create(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                return dec.read(ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static <A extends Number> Codec<A> number(final String name, final Enc<A> enc, final Function<Number, A> conv) {
        return primitive(name, enc, new Dec<>() {
            @Override
            public <T> DataResult<A> read(final DynamicOps<T> ops, final T input) {
                return ops.getNumberValue(input).map(conv);
            }
        });
    }

    static <A> Codec<List<A>> list(final Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final List<A> input) {
                final List<T> out = new ArrayList<>(input.size());
                final List<String> errors = new ArrayList<>();
                for (final A a : input) {
                    final DataResult<T> r = element.encodeStart(ops, a);
                    r.result().ifPresent(out::add);
                    r.error().ifPresent(e -> errors.add(e.message()));
                }
                final T list = ops.createList(out.stream());
                return errors.isEmpty() ? DataResult.success(list) : DataResult.error(() -> String.join("; ", errors), list);
            }

            @Override
            public <T> DataResult<List<A>> parse(final DynamicOps<T> ops, final T input) {
                return ops.getStream(input).flatMap(stream -> {
                    final List<A> out = new ArrayList<>();
                    final List<String> errors = new ArrayList<>();
                    stream.forEach(t -> {
                        final DataResult<A> r = element.parse(ops, t);
                        r.result().ifPresent(out::add);
                        r.error().ifPresent(e -> errors.add(e.message()));
                    });
                    final List<A> list = Collections.unmodifiableList(out);
                    return errors.isEmpty() ? DataResult.success(list)
                            : DataResult.error(() -> "Failed to parse list: " + String.join("; ", errors), list);
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> map(final Codec<K> keyCodec, final Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Map<K, V> input) {
                final Map<String, T> out = new LinkedHashMap<>();
                final List<String> errors = new ArrayList<>();
                input.forEach((k, v) -> {
                    // Each key here must encode to a string value, or the entry is dropped and
                    // reported as an error; DataFixerUpper's map codec keeps the encoded key as it
                    // is and leaves it to the DynamicOps which key types it accepts.
                    final DataResult<String> key = keyCodec.encodeStart(ops, k).flatMap(ops::getStringValue);
                    final DataResult<T> value = elementCodec.encodeStart(ops, v);
                    if (key.isSuccess() && value.isSuccess()) out.put(key.getOrThrow(), value.getOrThrow());
                    key.error().ifPresent(e -> errors.add("key " + k + ": " + e.message()));
                    value.error().ifPresent(e -> errors.add("value of " + k + ": " + e.message()));
                });
                final T map = ops.createMap(out);
                return errors.isEmpty() ? DataResult.success(map) : DataResult.error(() -> String.join("; ", errors), map);
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(fields -> {
                    final Map<K, V> out = new LinkedHashMap<>();
                    final List<String> errors = new ArrayList<>();
                    fields.forEach((k, v) -> {
                        final DataResult<K> key = keyCodec.parse(ops, ops.createString(k));
                        final DataResult<V> value = elementCodec.parse(ops, v);
                        if (key.isSuccess() && value.isSuccess()) out.put(key.getOrThrow(), value.getOrThrow());
                        key.error().ifPresent(e -> errors.add("key " + k + ": " + e.message()));
                        value.error().ifPresent(e -> errors.add("value of " + k + ": " + e.message()));
                    });
                    final Map<K, V> map = Collections.unmodifiableMap(out);
                    return errors.isEmpty() ? DataResult.success(map)
                            : DataResult.error(() -> "Failed to parse map: " + String.join("; ", errors), map);
                });
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    /** A map codec for the one field of that name: it is its only key. */
    private abstract static class OneField<A> extends MapCodec<A> {
        final String name;

        OneField(final String name) {
            this.name = name;
        }

        @Override
        public Stream<String> keys() {
            return Stream.of(name);
        }
    }

    /** Puts the value, encoded, under the name in the prefix; an error names the field. */
    private static <A, T> DataResult<Map<String, T>> encodeField(final String name, final Codec<A> codec, final A value,
            final DynamicOps<T> ops, final Map<String, T> prefix) {
        final DataResult<T> r = codec.encodeStart(ops, value);
        r.resultOrPartial().ifPresent(t -> prefix.put(name, t));
        return r.map(t -> prefix).mapError(e -> name + ": " + e);
    }

    static <A> MapCodec<A> field(final String name, final Codec<A> codec) {
        return new OneField<>(name) {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return codec.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final A input, final DynamicOps<T> ops, final Map<String, T> prefix) {
                return encodeField(name, codec, input, ops, prefix);
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(final String name, final Codec<A> codec, final boolean lenient) {
        return new OneField<>(name) {
            @Override
            public <T> DataResult<Optional<A>> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final T value = input.get(name);
                if (value == null || Objects.equals(value, ops.empty())) return DataResult.success(Optional.empty());
                final DataResult<A> r = codec.parse(ops, value);
                if (r.isSuccess()) return DataResult.success(r.result());
                if (lenient) return DataResult.success(Optional.empty());
                return r.<Optional<A>>map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final Optional<A> input, final DynamicOps<T> ops,
                    final Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return encodeField(name, codec, input.get(), ops, prefix);
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<A> withDefault(final MapCodec<Optional<A>> optional, final A defaultValue) {
        return optional.xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
