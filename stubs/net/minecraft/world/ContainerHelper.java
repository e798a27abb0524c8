// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: saves and loads a slot list under "Items", each slot as
// the game writes it (the stack's fields with its "Slot" beside them), so block entity data from structure files loads.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private record SlotStack(int slot, ItemStack stack) {
    }

    private static final Codec<SlotStack> SLOT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, SlotStack input) {
            return ItemStack.CODEC.encodeStart(ops, input.stack()).flatMap(ops::getMap).map(fields -> {
                Map<String, T> out = new LinkedHashMap<>();
                // The slot is written as an int here, whereas the game stores "Slot" as a byte.
                out.put("Slot", ops.createInt(input.slot()));
                out.putAll(fields);
                return ops.createMap(out);
            });
        }

        @Override
        public <T> DataResult<SlotStack> parse(DynamicOps<T> ops, T input) {
            return Codec.INT.fieldOf("Slot").codec().parse(ops, input)
                    .flatMap(slot -> ItemStack.CODEC.parse(ops, input).map(stack -> new SlotStack(slot, stack)));
        }
    };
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
