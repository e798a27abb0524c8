// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: how one serialized form (JSON, NBT, ...)
// builds and reads primitives, lists and string-keyed maps. Codecs work only through these methods.
// An implementation must provide the abstract ones; the typed creators and array forms have list-based defaults.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {

    /** The value that stands for "nothing" (JSON null, an empty NBT tag). */
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    /** A list of already encoded elements. */
    T createList(Stream<T> elements);

    /** A map from field names to already encoded values; insertion order is kept where the form can. */
    T createMap(Map<String, T> fields);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The fields of a map value, in their stored order. */
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(final T input) {
        // This stub tests intValue, so 256 reads as true. The library tests byteValue, where 256
        // reads as false.
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    default T createByte(final byte value) {
        return createNumeric(value);
    }

    default T createShort(final short value) {
        return createNumeric(value);
    }

    default T createInt(final int value) {
        return createNumeric(value);
    }

    default T createLong(final long value) {
        return createNumeric(value);
    }

    default T createFloat(final float value) {
        return createNumeric(value);
    }

    default T createDouble(final double value) {
        return createNumeric(value);
    }

    default T createIntList(final IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default T createLongList(final LongStream values) {
        return createList(values.mapToObj(this::createLong));
    }

    default T createByteList(final ByteBuffer values) {
        final ByteBuffer b = values.duplicate();
        final List<T> out = new ArrayList<>();
        while (b.hasRemaining()) out.add(createByte(b.get()));
        return createList(out.stream());
    }

    default DataResult<IntStream> getIntStream(final T input) {
        return getStream(input).flatMap(s -> {
            final List<T> all = s.toList();
            final int[] out = new int[all.size()];
            for (int i = 0; i < out.length; i++) {
                final DataResult<Number> n = getNumberValue(all.get(i));
                if (n.isError()) return DataResult.error(() -> "Not an int list: " + input);
                out[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }

    default DataResult<LongStream> getLongStream(final T input) {
        return getStream(input).flatMap(s -> {
            final List<T> all = s.toList();
            final long[] out = new long[all.size()];
            for (int i = 0; i < out.length; i++) {
                final DataResult<Number> n = getNumberValue(all.get(i));
                if (n.isError()) return DataResult.error(() -> "Not a long list: " + input);
                out[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(LongStream.of(out));
        });
    }

    default DataResult<ByteBuffer> getByteBuffer(final T input) {
        return getStream(input).flatMap(s -> {
            final List<T> all = s.toList();
            final byte[] out = new byte[all.size()];
            for (int i = 0; i < out.length; i++) {
                final DataResult<Number> n = getNumberValue(all.get(i));
                if (n.isError()) return DataResult.error(() -> "Not a byte list: " + input);
                out[i] = n.getOrThrow().byteValue();
            }
            return DataResult.success(ByteBuffer.wrap(out));
        });
    }

    /** Copies a value of this form into another form (maps, lists, strings, numbers; else empty). */
    default <U> U convertTo(final DynamicOps<U> out, final T input) {
        // Only this stub gives convertTo a default. The library leaves it abstract for each form
        // to supply.
        final DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            final Map<String, U> fields = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> fields.put(k, convertTo(out, v)));
            return out.createMap(fields);
        }
        final DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(v -> convertTo(out, v)).toList().stream());
        final DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        final DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        return out.empty();
    }
}
