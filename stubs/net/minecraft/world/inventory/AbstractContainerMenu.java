// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: a menu's slots and what is carried, and
// the clicks on its slots.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Empty in this stub; Minecraft sends changed slots and the carried stack to the clients
     * watching.
     */
    public void broadcastChanges() {
    }

    /** The menu closed: on the server the stack carried on the cursor goes back to the inventory (dropped where it doesn't fit). */
    public void removed(Player player) {
        if (player.level().isClientSide() || carried.isEmpty()) return;
        player.getInventory().placeItemBackInInventory(carried);
        carried = ItemStack.EMPTY;
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** The carried stack as a slot, for an item that takes what is clicked onto it. */
    private SlotAccess createCarriedSlotAccess() {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return carried;
            }

            @Override
            public boolean set(ItemStack stack) {
                carried = stack;
                return true;
            }
        };
    }

    /** A click on a slot of the menu (-999: outside the window), as the client sends it. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    /**
     * A click: the left (0) or right (1) button picks up, puts down, swaps or merges a stack with the carried one (an
     * item may take the click over first, see Item.overrideStackedOnOther), or outside the window throws the carried
     * stack (one of it); a shift-click moves the slot's stack across (quickMoveStack) as long as it can; a middle click
     * takes a full stack of the slot's item with infinite materials; THROW drops one (button 0) or all of the slot.
     */
    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        ItemStack held = carried;
        // Only pickup, shift, clone and throw clicks act in this stub; Minecraft also handles
        // number-key swaps, drags and double-click gathering.
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotIndex == -999) {
                if (!held.isEmpty()) player.drop(action == ClickAction.PRIMARY ? held : held.split(1), false, Prediction.SERVER_ONLY);
                if (action == ClickAction.PRIMARY) carried = ItemStack.EMPTY;
                return;
            }
            if (slotIndex < 0) return;
            Slot slot = slots.get(slotIndex);
            if (input == ContainerInput.QUICK_MOVE) {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotIndex);
                return;
            }
            ItemStack here = slot.getItem();
            if (held.overrideStackedOnOther(slot, action, player)
                    || here.overrideOtherStackedOnMe(held, slot, action, player, createCarriedSlotAccess())) return;
            int all = action == ClickAction.PRIMARY ? held.getCount() : 1;
            if (here.isEmpty()) {
                if (!held.isEmpty()) carried = slot.safeInsert(held, all);
            } else if (slot.mayPickup(player)) {
                if (held.isEmpty()) {
                    int take = action == ClickAction.PRIMARY ? here.getCount() : (here.getCount() + 1) / 2;
                    ItemStack taken = slot.remove(take);
                    carried = taken;
                    slot.onTake(player, taken);
                } else if (slot.mayPlace(held)) {
                    if (ItemStack.isSameItemSameComponents(here, held)) {
                        carried = slot.safeInsert(held, all);
                    } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                        carried = here;
                        slot.set(held);
                    }
                } else if (ItemStack.isSameItemSameComponents(here, held) && held.getCount() + here.getCount() <= held.getMaxStackSize()) {
                    ItemStack taken = slot.remove(here.getCount());
                    held.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
            slot.setChanged();
        } else if (input == ContainerInput.CLONE && player.hasInfiniteMaterials() && held.isEmpty() && slotIndex >= 0) {
            ItemStack here = slots.get(slotIndex).getItem();
            if (!here.isEmpty()) carried = here.copyWithCount(here.getMaxStackSize());
        } else if (input == ContainerInput.THROW && held.isEmpty() && slotIndex >= 0) {
            Slot slot = slots.get(slotIndex);
            if (!slot.hasItem() || !slot.mayPickup(player)) return;
            ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
            slot.onTake(player, thrown);
            player.drop(thrown, false, Prediction.SERVER_ONLY);
        }
    }

    /** One of the menu's buttons was clicked (an enchanting table's enchantments); whether it did anything. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** One of the menu's own containers changed (a crafting grid, an anvil's inputs). */
    public void slotsChanged(Container container) {
    }

    /** Gives the container's stacks back to the player (dropped where they don't fit), as a closing menu does. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** The player's 36 inventory slots, the main rows first (top row at {@code top}) and the hotbar below them. */
    protected void addInventorySlots(Container inventory, int top) {
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + (i % 9) * 18, top + (i / 9) * 18));
    }

    /**
     * Shift-click where the first {@code containerSlots} slots are the container's and the rest the player's:
     * moves the slot's stack to the other side (into the player's from the back); what was there, or empty when
     * nothing moved.
     */
    protected ItemStack quickMoveBetween(int index, int containerSlots) {
        return quickMoveBetween(index, 0, containerSlots);
    }

    /** The same, where the container's slots are [first, containerSlots) (the slots before first take nothing). */
    protected ItemStack quickMoveBetween(int index, int first, int containerSlots) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < containerSlots ? moveItemStackTo(stack, containerSlots, slots.size(), true)
                : moveItemStackTo(stack, first, containerSlots, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    /**
     * Shift-click on a result slot: the whole result goes into the slots from {@code first} on, the last first, and is
     * taken (see Slot.onTake); nothing moves when it does not all fit. What was taken.
     */
    protected ItemStack quickMoveResult(Player player, int index, int first) {
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack made = slot.getItem().copy();
        int room = 0;
        for (Slot to : slots.subList(first, slots.size())) {
            ItemStack here = to.getItem();
            if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, made)) room += to.getMaxStackSize(made) - here.getCount();
        }
        if (room < made.getCount()) return ItemStack.EMPTY;
        moveItemStackTo(made.copy(), first, slots.size(), true);
        slot.remove(made.getCount());
        slot.onTake(player, made);
        return made;
    }

    /** Two of a damageable item joined into one: their durabilities added, and the bonus (a percentage of the whole) more. */
    protected static ItemStack joined(ItemStack first, ItemStack second, int bonusPercent) {
        int max = first.getMaxDamage();
        int left = max - first.getDamageValue() + max - second.getDamageValue() + max * bonusPercent / 100;
        ItemStack result = first.copy();
        result.setDamageValue(Math.max(0, max - left));
        return result;
    }

    /** Moves the stack into slots [start, end) (backwards if asked), stacking first; true if any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(backwards ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                    if (move > 0) {
                        here.grow(move);
                        stack.shrink(move);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    public static int getRedstoneSignalFromBlockEntity(@Nullable BlockEntity be) {
        return be instanceof Container c ? getRedstoneSignalFromContainer(c) : 0;
    }

    public static int getRedstoneSignalFromContainer(@Nullable Container container) {
        if (container == null || container.getContainerSize() == 0) return 0;
        float fill = 0.0F;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (!s.isEmpty()) fill += (float) s.getCount() / container.getMaxStackSize(s);
        }
        fill /= container.getContainerSize();
        return (fill > 0.0F ? 1 : 0) + (int) (fill * 14.0F);
    }
}
