// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: an item, count and required components a trade asks for.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, DataComponentPatch components, ItemStack itemStack) {
    /** As a stack is written: {"id", "count", "components"} (the components the cost asks for). */
    public static final com.mojang.serialization.Codec<ItemCost> CODEC = ItemStack.CODEC.xmap(
            stack -> new ItemCost(stack.typeHolder(), stack.getCount(), stack.getComponentsPatch()), ItemCost::itemStack);

    public ItemCost(Holder<Item> item, int count, DataComponentPatch components) {
        this(item, count, components, new ItemStack(item, count, components));
    }

    public ItemCost(ItemLike item, int count) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item.asItem()), count, DataComponentPatch.EMPTY);
    }

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    /** Whether the stack is this item and carries every component the cost asks for. */
    public boolean test(ItemStack stack) {
        if (!stack.is(item.value())) return false;
        for (var e : components.entries().entrySet()) {
            Object have = stack.get(e.getKey());
            if (e.getValue().isPresent() ? !e.getValue().get().equals(have) : have != null) return false;
        }
        return true;
    }
}
