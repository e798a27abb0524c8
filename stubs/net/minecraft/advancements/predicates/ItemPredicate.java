// Stand-in for Minecraft's net.minecraft.advancements.predicates.ItemPredicate: tests a stack's item, count and enchantments.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * JSON: {"items": "minecraft:cod" (or a list, or "#tag"), "count": {"min": 1, "max": 64}, "predicates":
 * {"minecraft:enchantments": [{"enchantments": ..., "levels": {"min": 1}}]}}; an absent field matches anything.
 */
public record ItemPredicate(Optional<HolderSet<Item>> items, Optional<Integer> min, Optional<Integer> max,
        List<Enchanted> enchantments) implements Predicate<ItemStack> {
    record Range(Optional<Integer> min, Optional<Integer> max) {
        /**
         * Takes only an object with min and max, unlike Minecraft's bounds codec, which also
         * accepts a bare number as an exact value.
         */
        static final Codec<Range> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min").forGetter(Range::min),
                Codec.INT.optionalFieldOf("max").forGetter(Range::max)).apply(i, Range::new));

        boolean test(int value) {
            return min.map(m -> value >= m).orElse(true) && max.map(m -> value <= m).orElse(true);
        }
    }

    /** One of the enchantments (any when absent) at a level in the range. */
    public record Enchanted(Optional<HolderSet<Enchantment>> enchantments, Range levels) {
        static final Codec<Enchanted> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryCodecs.holderSet(Registries.ENCHANTMENT).optionalFieldOf("enchantments").forGetter(Enchanted::enchantments),
                Range.CODEC.optionalFieldOf("levels", new Range(Optional.empty(), Optional.empty())).forGetter(Enchanted::levels))
                .apply(i, Enchanted::new));

        boolean test(ItemStack stack) {
            for (var e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
                if (enchantments.map(set -> set.stream().anyMatch(h -> h.unwrapKey().equals(e.getKey().unwrapKey()))).orElse(true)
                        && levels.test(e.getIntValue())) return true;
            }
            return false;
        }
    }

    private record Predicates(List<Enchanted> enchantments) {
        static final Codec<Predicates> CODEC = RecordCodecBuilder.create(i -> i.group(
                Enchanted.CODEC.listOf().optionalFieldOf("minecraft:enchantments", List.of()).forGetter(Predicates::enchantments))
                .apply(i, Predicates::new));
    }

    /**
     * Reads only items, count and the "minecraft:enchantments" predicate; the "components" field
     * and other "predicates" entries, which Minecraft tests, are not read.
     */
    public static final Codec<ItemPredicate> CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.holderSet(Registries.ITEM).optionalFieldOf("items").forGetter(ItemPredicate::items),
            Range.CODEC.optionalFieldOf("count").forGetter(p -> p.min.isEmpty() && p.max.isEmpty()
                    ? Optional.empty() : Optional.of(new Range(p.min, p.max))),
            Predicates.CODEC.optionalFieldOf("predicates", new Predicates(List.of())).forGetter(p -> new Predicates(p.enchantments)))
            .apply(i, (items, count, predicates) -> new ItemPredicate(items, count.flatMap(Range::min), count.flatMap(Range::max),
                    predicates.enchantments())));

    @Override
    public boolean test(ItemStack stack) {
        if (items.isPresent() && items.get().stream().noneMatch(h -> h.value() == stack.getItem())) return false;
        if (!new Range(min, max).test(stack.getCount())) return false;
        return enchantments.stream().allMatch(e -> e.test(stack));
    }
}
