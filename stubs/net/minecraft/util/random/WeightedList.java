// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: values picked at random by weight.
package net.minecraft.util.random;

import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        // Summed in an int with no limit check, so a large total can overflow here; the game
        // rejects a total above Integer.MAX_VALUE.
        int sum = 0;
        for (Weighted<E> w : items) sum += w.weight();
        this.totalWeight = sum;
    }

    public static <E> WeightedList<E> of() { return new WeightedList<>(List.of()); }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) { return new WeightedList<>(items); }

    public static <E> Builder<E> builder() { return new Builder<>(); }

    public boolean isEmpty() { return items.isEmpty(); }

    public List<Weighted<E>> unwrap() { return items; }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight <= 0) return Optional.empty();
        int roll = random.nextInt(totalWeight);
        for (Weighted<E> w : items) {
            roll -= w.weight();
            if (roll < 0) return Optional.of(w.value());
        }
        return Optional.empty();
    }

    public static final class Builder<E> {
        private final List<Weighted<E>> items = new ArrayList<>();

        public Builder<E> add(E value) { return add(value, 1); }

        public Builder<E> add(E value, int weight) {
            items.add(new Weighted<>(value, weight));
            return this;
        }

        public WeightedList<E> build() { return new WeightedList<>(items); }
    }
}
