// Stand-in for DataFixerUpper's com.mojang.serialization.DelegatingOps: DynamicOps that pass every call
// to another DynamicOps (a base for ops that add context, such as registry-aware ops).
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Unlike DataFixerUpper's DelegatingOps, which also forwards list and map merging, removal and the
 * list and map builders, this stub forwards only the methods its own DynamicOps declares.
 */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(final DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(final Number value) { return delegate.createNumeric(value); }
    @Override public T createBoolean(final boolean value) { return delegate.createBoolean(value); }
    @Override public T createString(final String value) { return delegate.createString(value); }
    @Override public T createList(final Stream<T> elements) { return delegate.createList(elements); }
    /**
     * Map keys are Strings here; in DataFixerUpper they are values of T, and getMap yields a
     * MapLike rather than a Map.
     */
    @Override public T createMap(final Map<String, T> fields) { return delegate.createMap(fields); }
    @Override public DataResult<Number> getNumberValue(final T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<String> getStringValue(final T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Stream<T>> getStream(final T input) { return delegate.getStream(input); }
    @Override public DataResult<Map<String, T>> getMap(final T input) { return delegate.getMap(input); }
    @Override public DataResult<Boolean> getBooleanValue(final T input) { return delegate.getBooleanValue(input); }
    @Override public T createByte(final byte value) { return delegate.createByte(value); }
    @Override public T createShort(final short value) { return delegate.createShort(value); }
    @Override public T createInt(final int value) { return delegate.createInt(value); }
    @Override public T createLong(final long value) { return delegate.createLong(value); }
    @Override public T createFloat(final float value) { return delegate.createFloat(value); }
    @Override public T createDouble(final double value) { return delegate.createDouble(value); }
    @Override public T createIntList(final IntStream values) { return delegate.createIntList(values); }
    @Override public T createLongList(final LongStream values) { return delegate.createLongList(values); }
    @Override public T createByteList(final ByteBuffer values) { return delegate.createByteList(values); }
    @Override public DataResult<IntStream> getIntStream(final T input) { return delegate.getIntStream(input); }
    @Override public DataResult<LongStream> getLongStream(final T input) { return delegate.getLongStream(input); }
    @Override public DataResult<ByteBuffer> getByteBuffer(final T input) { return delegate.getByteBuffer(input); }
    @Override public <U> U convertTo(final DynamicOps<U> out, final T input) { return delegate.convertTo(out, input); }
}
