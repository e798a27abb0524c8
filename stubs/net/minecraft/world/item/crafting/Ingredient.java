// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: the items one recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final Set<Item> items;

    private Ingredient(Set<Item> items) {
        this.items = items;
    }

    /**
     * An empty argument list gives an ingredient that matches nothing, whereas the game's
     * Ingredient throws on an empty item list.
     */
    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike i : items) list.add(i.asItem());
        return new Ingredient(Set.copyOf(list));
    }

    public static Ingredient of(Stream<? extends ItemLike> items) {
        return of(items.toArray(ItemLike[]::new));
    }

    @Override
    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && items.contains(stack.getItem());
    }

    public Stream<Holder<Item>> items() {
        return items.stream().map(BuiltInRegistries.ITEM::wrapAsHolder);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && i.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
