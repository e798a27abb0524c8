// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 the hotbar) plus
// armour and offhand; add, find and remove really move ItemStacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Iterable<ItemStack> {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;
    private int changes;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // Ignores a slot outside the hotbar, where the game throws IllegalArgumentException.
        if (isHotbarSlot(slot)) selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /** Takes the selected stack out, or one of it. */
    public ItemStack removeFromSelected(boolean all) {
        ItemStack stack = getSelectedItem();
        return stack.isEmpty() ? ItemStack.EMPTY : removeItem(selected, all ? stack.getCount() : 1);
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT.length;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
        }
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Removes up to count items that match; returns how many were removed. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> match, int count, Container craftSlots) {
        // Ignores craftSlots and the carried stack, which the game also counts and clears.
        int removed = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty() || !match.test(stack)) continue;
            if (count == 0) {
                removed += stack.getCount();
                continue;
            }
            int take = count < 0 ? stack.getCount() : Math.min(stack.getCount(), count - removed);
            removed += take;
            stack.shrink(take);
            if (stack.isEmpty()) setItem(i, ItemStack.EMPTY);
            if (count > 0 && removed >= count) break;
        }
        setChanged();
        return removed;
    }

    /** Adds the stack where it fits, merging first; the stack shrinks by what fit. True when all of it fit. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copy());
            stack.setCount(0);
            setChanged();
            return true;
        }
        // Merges into main slots in order; the game tries the selected slot and offhand first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(move));
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Adds what fits; the rest drops at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack.copy(), false, prediction);
        stack.setCount(0);
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return i;
        }
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        }
        return false;
    }

    public boolean contains(Predicate<ItemStack> match) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (match.test(getItem(i))) return true;
        }
        return false;
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) {
                setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    public int getTimesChanged() {
        return changes;
    }

    @Override
    public void setChanged() {
        changes++;
        // The game tells a logged-in player's advancements of each change of its inventory.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp && sp.connection != null) {
            net.minecraft.advancements.triggers.CriteriaTriggers.INVENTORY_CHANGED.trigger(sp, this);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && this.player.isAlive();
    }

    /** Drops every slot's stack around the player and empties the slot (a death's drop). */
    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            setItem(i, ItemStack.EMPTY);
            player.drop(stack, true);
        }
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    /** Every slot's stack, the 36 main slots first, then armour and offhand. */
    @Override
    public Iterator<ItemStack> iterator() {
        List<ItemStack> all = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); i++) all.add(getItem(i));
        return all.iterator();
    }
}
