// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: builds a record codec from
// fields, as in create(i -> i.group(A.fieldOf("a").forGetter(R::a), ...).apply(i, R::new)).
// A builder pairs a getter (record -> field value) with the MapCodec of that field.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(final Function<O, F> getter, final MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(final Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(final Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        final RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    /** A builder whose field is always the given value and writes nothing. */
    public static <O, F> RecordCodecBuilder<O, F> point(final F value) {
        return new RecordCodecBuilder<>(o -> value, MapCodec.unit(value));
    }

    <T> DataResult<Map<String, T>> encodeField(final O record, final DynamicOps<T> ops, final Map<String, T> prefix) {
        return codec.encode(getter.apply(record), ops, prefix);
    }

    <T> DataResult<F> decodeField(final DynamicOps<T> ops, final Map<String, T> input) {
        return codec.decode(ops, input);
    }

    /** The codec of a whole record: decodes every field, then builds the record from the values in order. */
    static <O> RecordCodecBuilder<O, O> build(final List<RecordCodecBuilder<O, ?>> fields, final Function<Object[], O> ctor) {
        final MapCodec<O> record = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final Object[] values = new Object[fields.size()];
                final List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    final DataResult<?> r = fields.get(i).decodeField(ops, input);
                    if (r.isSuccess()) values[i] = r.getOrThrow();
                    else errors.add(r.error().orElseThrow().message());
                }
                // After a field fails, this stub returns an error that carries no partial record,
                // with all field messages joined by "; ". DataFixerUpper can still give a partial
                // result when every failed field has one.
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                return DataResult.success(ctor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final O input, final DynamicOps<T> ops, final Map<String, T> prefix) {
                final List<String> errors = new ArrayList<>();
                for (final RecordCodecBuilder<O, ?> field : fields) {
                    field.encodeField(input, ops, prefix).error().ifPresent(e -> errors.add(e.message()));
                }
                return errors.isEmpty() ? DataResult.success(prefix) : DataResult.error(() -> String.join("; ", errors), prefix);
            }

            @Override
            public Stream<String> keys() {
                return fields.stream().flatMap(f -> f.codec.keys());
            }

            @Override
            public String toString() {
                return "RecordCodec" + fields.stream().map(f -> f.codec.toString()).toList();
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), record);
    }

    /** What the create/mapCodec lambda receives: groups field builders. */
    public static final class Instance<O> {
        /**
         * This stub's Instance has only point and group. DataFixerUpper's Instance also has
         * stable, map, ap and the other applicative methods.
         */
        Instance() {}

        public <A> RecordCodecBuilder<O, A> point(final A value) {
            return RecordCodecBuilder.point(value);
        }

        public <F1> Products.P1<O, F1> group(final RecordCodecBuilder<O, F1> f1) {
            return new Products.P1<>(f1);
        }

        public <F1, F2> Products.P2<O, F1, F2> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2) {
            return new Products.P2<>(f1, f2);
        }

        public <F1, F2, F3> Products.P3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3) {
            return new Products.P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> Products.P4<O, F1, F2, F3, F4> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4) {
            return new Products.P4<>(f1, f2, f3, f4);
        }

        public <F1, F2, F3, F4, F5> Products.P5<O, F1, F2, F3, F4, F5> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5) {
            return new Products.P5<>(f1, f2, f3, f4, f5);
        }

        public <F1, F2, F3, F4, F5, F6> Products.P6<O, F1, F2, F3, F4, F5, F6> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6) {
            return new Products.P6<>(f1, f2, f3, f4, f5, f6);
        }

        public <F1, F2, F3, F4, F5, F6, F7> Products.P7<O, F1, F2, F3, F4, F5, F6, F7> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7) {
            return new Products.P7<>(f1, f2, f3, f4, f5, f6, f7);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> Products.P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8) {
            return new Products.P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> Products.P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9) {
            return new Products.P9<>(f1, f2, f3, f4, f5, f6, f7, f8, f9);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> Products.P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10) {
            return new Products.P10<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> Products.P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11) {
            return new Products.P11<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> Products.P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12) {
            return new Products.P12<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> Products.P13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13) {
            return new Products.P13<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> Products.P14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13, final RecordCodecBuilder<O, F14> f14) {
            return new Products.P14<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> Products.P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13, final RecordCodecBuilder<O, F14> f14, final RecordCodecBuilder<O, F15> f15) {
            return new Products.P15<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> Products.P16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13, final RecordCodecBuilder<O, F14> f14, final RecordCodecBuilder<O, F15> f15, final RecordCodecBuilder<O, F16> f16) {
            return new Products.P16<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16);
        }
    }
}
