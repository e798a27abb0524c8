// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: the items stored in a container item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** Each stack that is not empty with its slot: [{"slot": 0, "item": {...}}]. */
    public static final Codec<ItemContainerContents> CODEC = RecordCodecBuilder.<Slot>create(i -> i.group(
            Codec.INT.fieldOf("slot").forGetter(Slot::index),
            ItemStack.CODEC.fieldOf("item").forGetter(Slot::item))
            .apply(i, Slot::new)).listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::slots);

    private record Slot(int index, ItemStack item) {
    }

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : items) copy.add(s.copy());
        int last = copy.size();
        while (last > 0 && copy.get(last - 1).isEmpty()) last--;
        return new ItemContainerContents(List.copyOf(copy.subList(0, last)));
    }

    /**
     * Slot indexes are not range-checked here: a negative one makes set throw and a large one pads
     * the list with that many empty stacks, whereas the game's codec accepts only slots 0 to 255.
     */
    private static ItemContainerContents fromSlots(List<Slot> slots) {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) {
            while (items.size() <= slot.index()) items.add(ItemStack.EMPTY);
            items.set(slot.index(), slot.item());
        }
        return fromItems(items);
    }

    private List<Slot> slots() {
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) out.add(new Slot(i, items.get(i)));
        }
        return out;
    }

    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return stream().filter(s -> !s.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (ItemStack s : items) h = 31 * h + ItemStack.hashItemAndComponents(s) + s.getCount();
        return h;
    }
}
