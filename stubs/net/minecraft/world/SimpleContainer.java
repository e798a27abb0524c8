// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a plain list of item slots.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.of(ItemStack.EMPTY, stacks);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) {
            if (!s.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    /** Adds a stack, first onto matching stacks, then into empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
                int room = Math.min(getMaxStackSize(), s.getMaxStackSize()) - s.getCount();
                if (room > 0) {
                    int move = Math.min(room, rest.getCount());
                    s.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(getMaxStackSize(rest), rest.getCount());
                items.set(i, rest.split(move));
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    /**
     * Lists every slot, empty ones included, unlike the game, which lists only the non-empty
     * stacks.
     */
    @Override
    public String toString() {
        return items.toString();
    }
}
