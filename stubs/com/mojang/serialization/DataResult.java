// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: the outcome of an encode or decode,
// either a value or an error message (an error may carry a partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Unlike DataFixerUpper's DataResult, this stub tracks no Lifecycle on either a success or an
 * error.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(final R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(final Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(final Supplier<String> message, final R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> resultOrPartial();

    boolean isSuccess();

    default boolean isError() {
        return !isSuccess();
    }

    <T> DataResult<T> map(Function<? super R, ? extends T> f);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f);

    DataResult<R> mapError(UnaryOperator<String> f);

    default Optional<R> resultOrPartial(final Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return resultOrPartial();
    }

    default DataResult<R> ifSuccess(final Consumer<? super R> action) {
        result().ifPresent(action);
        return this;
    }

    default DataResult<R> ifError(final Consumer<? super Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    default DataResult<R> setPartial(final R partial) {
        return this;
    }

    default DataResult<R> promotePartial(final Consumer<String> onError) {
        return this;
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;

    default R getPartialOrThrow() {
        return resultOrPartial().orElseThrow(() -> new IllegalStateException(error().map(Error::message).orElse("no value")));
    }

    default R orElse(final R other) {
        return result().orElse(other);
    }

    default R orElseGet(final Supplier<? extends R> other) {
        return result().isPresent() ? result().get() : other.get();
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.ofNullable(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }
        @Override public boolean isSuccess() { return true; }
        @Override public <T> DataResult<T> map(final Function<? super R, ? extends T> f) { return new Success<>(f.apply(value)); }
        @Override public <T> DataResult<T> flatMap(final Function<? super R, ? extends DataResult<T>> f) { return f.apply(value); }
        @Override public DataResult<R> mapError(final UnaryOperator<String> f) { return this; }
        @Override public <E extends Throwable> R getOrThrow(final Function<String, E> exception) { return value; }
        @Override public String toString() { return "DataResult.Success[" + value + "]"; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public Optional<R> resultOrPartial() { return partialValue; }
        @Override public boolean isSuccess() { return false; }

        @Override
        public <T> DataResult<T> map(final Function<? super R, ? extends T> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }

        @Override
        public <T> DataResult<T> flatMap(final Function<? super R, ? extends DataResult<T>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            final DataResult<T> next = f.apply(partialValue.get());
            if (next instanceof Error<T> e) {
                return new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            }
            return new Error<>(messageSupplier, next.result());
        }

        @Override
        public DataResult<R> mapError(final UnaryOperator<String> f) {
            return new Error<>(() -> f.apply(message()), partialValue);
        }

        @Override
        public DataResult<R> setPartial(final R partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial));
        }

        @Override
        public DataResult<R> promotePartial(final Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }

        @Override
        public <E extends Throwable> R getOrThrow(final Function<String, E> exception) throws E {
            throw exception.apply(message());
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }
}
