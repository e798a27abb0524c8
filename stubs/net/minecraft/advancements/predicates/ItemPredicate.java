// Stand-in for Minecraft's net.minecraft.advancements.predicates.ItemPredicate: tests a stack's item and count.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** JSON: {"items": ["minecraft:cod", ...], "count": {"min": 1, "max": 64}}; an absent field matches anything. */
public record ItemPredicate(Optional<List<Item>> items, Optional<Integer> min, Optional<Integer> max) implements Predicate<ItemStack> {
    private static final Codec<Item> ITEM = Identifier.CODEC.xmap(BuiltInRegistries.ITEM::getValue, BuiltInRegistries.ITEM::getKey);
    private record Range(Optional<Integer> min, Optional<Integer> max) {
    }
    private static final Codec<Range> RANGE = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("min").forGetter(Range::min),
            Codec.INT.optionalFieldOf("max").forGetter(Range::max)).apply(i, Range::new));

    public static final Codec<ItemPredicate> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM.listOf().optionalFieldOf("items").forGetter(ItemPredicate::items),
            RANGE.optionalFieldOf("count").forGetter(p -> p.min.isEmpty() && p.max.isEmpty()
                    ? Optional.empty() : Optional.of(new Range(p.min, p.max))))
            .apply(i, (items, count) -> new ItemPredicate(items, count.flatMap(Range::min), count.flatMap(Range::max))));

    @Override
    public boolean test(ItemStack stack) {
        if (items.isPresent() && !items.get().contains(stack.getItem())) return false;
        if (min.isPresent() && stack.getCount() < min.get()) return false;
        return max.isEmpty() || stack.getCount() <= max.get();
    }
}
