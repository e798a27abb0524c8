// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: saves and loads a slot list under "Items".
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private record SlotStack(int slot, ItemStack stack) {
    }

    private static final Codec<SlotStack> SLOT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("Slot").forGetter(SlotStack::slot),
            ItemStack.CODEC.fieldOf("Stack").forGetter(SlotStack::stack)).apply(i, SlotStack::new));
    private static final Codec<List<SlotStack>> LIST_CODEC = SLOT_CODEC.listOf();

    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        List<SlotStack> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) list.add(new SlotStack(i, items.get(i)));
        }
        if (!list.isEmpty() || alsoWhenEmpty) output.store("Items", LIST_CODEC, list);
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read("Items", LIST_CODEC).ifPresent(list -> {
            for (SlotStack s : list) {
                if (s.slot() >= 0 && s.slot() < items.size()) items.set(s.slot(), s.stack());
            }
        });
    }

    /** Splits up to amount items off the slot's stack. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    /** Takes the whole stack out of the slot. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack s = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
}
