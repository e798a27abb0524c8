// Stand-in for Minecraft's net.minecraft.core.NonNullList: a list that refuses nulls, optionally of fixed size with a default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    public static <E> NonNullList<E> createWithCapacity(int n) { return new NonNullList<>(new ArrayList<>(n), null); }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        return new NonNullList<>((List<E>) Arrays.asList(a), defaultValue);
    }

    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... values) {
        return new NonNullList<>(Arrays.asList(values), defaultValue);
    }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() {
        if (defaultValue == null) list.clear();
        else for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
