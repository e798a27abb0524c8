// Stand-in for DataFixerUpper's Products: the groups of 1 to 16 record fields that RecordCodecBuilder.Instance.group
// returns; apply(instance, constructor) turns a group into the record's builder.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function13;
import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function15;
import com.mojang.datafixers.util.Function16;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * DataFixerUpper's Products is an interface whose groups are generic over an applicative kind,
 * expose each field through accessors t1() to tN() and grow one field at a time with and(); this
 * stub has none of that and builds RecordCodecBuilder values directly.
 */
public final class Products {
    private Products() {}

    /** What every group keeps: its record fields, in order; apply builds the record's builder from them. */
    abstract static class Group<O> {
        /**
         * All fields sit in one list in group order, where DataFixerUpper's groups keep one typed
         * field per position.
         */
        private final List<RecordCodecBuilder<O, ?>> fields;

        @SafeVarargs
        Group(final RecordCodecBuilder<O, ?>... fields) {
            this.fields = Arrays.asList(fields);
        }

        final RecordCodecBuilder<O, O> build(final Function<Object[], O> constructor) {
            return RecordCodecBuilder.build(List.copyOf(fields), constructor);
        }
    }

    public static final class P1<O, T1> extends Group<O> {
        /**
         * Group constructors are package-private here; DataFixerUpper's are public.
         */
        P1(final RecordCodecBuilder<O, T1> t1) {
            super(t1);
        }

        /**
         * The instance argument is ignored here; DataFixerUpper's apply combines the fields
         * through it with its ap methods, and its function may return any result type, not only O.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function<T1, O> function) {
            return build(v -> function.apply((T1) v[0]));
        }
    }

    public static final class P2<O, T1, T2> extends Group<O> {
        P2(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2) {
            super(t1, t2);
        }

        /**
         * Here too, and in every later group, the instance argument goes unused.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final BiFunction<T1, T2, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> extends Group<O> {
        P3(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3) {
            super(t1, t2, t3);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function3<T1, T2, T3, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> extends Group<O> {
        P4(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4) {
            super(t1, t2, t3, t4);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function4<T1, T2, T3, T4, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> extends Group<O> {
        P5(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5) {
            super(t1, t2, t3, t4, t5);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function5<T1, T2, T3, T4, T5, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Group<O> {
        P6(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6) {
            super(t1, t2, t3, t4, t5, t6);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function6<T1, T2, T3, T4, T5, T6, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Group<O> {
        P7(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7) {
            super(t1, t2, t3, t4, t5, t6, t7);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends Group<O> {
        P8(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8) {
            super(t1, t2, t3, t4, t5, t6, t7, t8);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }

    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Group<O> {
        P9(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> extends Group<O> {
        P10(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]));
        }
    }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Group<O> {
        P11(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10, final RecordCodecBuilder<O, T11> t11) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10]));
        }
    }

    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> extends Group<O> {
        P12(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10, final RecordCodecBuilder<O, T11> t11, final RecordCodecBuilder<O, T12> t12) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }

    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> extends Group<O> {
        P13(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10, final RecordCodecBuilder<O, T11> t11, final RecordCodecBuilder<O, T12> t12, final RecordCodecBuilder<O, T13> t13) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]));
        }
    }

    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> extends Group<O> {
        P14(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10, final RecordCodecBuilder<O, T11> t11, final RecordCodecBuilder<O, T12> t12, final RecordCodecBuilder<O, T13> t13, final RecordCodecBuilder<O, T14> t14) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }

    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> extends Group<O> {
        P15(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10, final RecordCodecBuilder<O, T11> t11, final RecordCodecBuilder<O, T12> t12, final RecordCodecBuilder<O, T13> t13, final RecordCodecBuilder<O, T14> t14, final RecordCodecBuilder<O, T15> t15) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14]));
        }
    }

    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> extends Group<O> {
        P16(final RecordCodecBuilder<O, T1> t1, final RecordCodecBuilder<O, T2> t2, final RecordCodecBuilder<O, T3> t3, final RecordCodecBuilder<O, T4> t4, final RecordCodecBuilder<O, T5> t5, final RecordCodecBuilder<O, T6> t6, final RecordCodecBuilder<O, T7> t7, final RecordCodecBuilder<O, T8> t8, final RecordCodecBuilder<O, T9> t9, final RecordCodecBuilder<O, T10> t10, final RecordCodecBuilder<O, T11> t11, final RecordCodecBuilder<O, T12> t12, final RecordCodecBuilder<O, T13> t13, final RecordCodecBuilder<O, T14> t14, final RecordCodecBuilder<O, T15> t15, final RecordCodecBuilder<O, T16> t16) {
            super(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16);
        }

        /**
         * As in the smaller groups, instance is unused and the result type is fixed to O.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final RecordCodecBuilder.Instance<O> instance, final Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> function) {
            return build(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15]));
        }
    }
}
