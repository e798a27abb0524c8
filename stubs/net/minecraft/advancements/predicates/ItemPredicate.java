// Stand-in for Minecraft's net.minecraft.advancements.predicates.ItemPredicate: tests a stack's item and count.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** JSON: {"items": "minecraft:cod" (or a list, or "#tag"), "count": {"min": 1, "max": 64}}; an absent field matches anything. */
public record ItemPredicate(Optional<HolderSet<Item>> items, Optional<Integer> min, Optional<Integer> max) implements Predicate<ItemStack> {
    private record Range(Optional<Integer> min, Optional<Integer> max) {
    }
    private static final Codec<Range> RANGE = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("min").forGetter(Range::min),
            Codec.INT.optionalFieldOf("max").forGetter(Range::max)).apply(i, Range::new));

    public static final Codec<ItemPredicate> CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.holderSet(Registries.ITEM).optionalFieldOf("items").forGetter(ItemPredicate::items),
            RANGE.optionalFieldOf("count").forGetter(p -> p.min.isEmpty() && p.max.isEmpty()
                    ? Optional.empty() : Optional.of(new Range(p.min, p.max))))
            .apply(i, (items, count) -> new ItemPredicate(items, count.flatMap(Range::min), count.flatMap(Range::max))));

    @Override
    public boolean test(ItemStack stack) {
        if (items.isPresent() && items.get().stream().noneMatch(h -> h.value() == stack.getItem())) return false;
        if (min.isPresent() && stack.getCount() < min.get()) return false;
        return max.isEmpty() || stack.getCount() <= max.get();
    }
}
