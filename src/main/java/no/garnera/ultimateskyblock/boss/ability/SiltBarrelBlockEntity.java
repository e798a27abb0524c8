/*
 * Keeps the barrel's items in a fixed list of SIZE slots, saved and loaded through ContainerHelper
 * and shown as a three-row chest menu. addOne is the one path here that inserts items itself: it
 * tops up a matching stack first and only then opens an empty slot, marking the entity changed on
 * each success so the change is saved.
 */
package no.garnera.ultimateskyblock.boss.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

/**
 * The Silt Barrel's 27 slots, which {@link SiltBarrelBlock} fills one item at a time.
 */
public class SiltBarrelBlockEntity extends BaseContainerBlockEntity {

    public static final int SIZE = 27;

    /**
     * Replaced as a whole by setItems and loadAdditional, so other code reaches it through
     * getItems rather than keeping its own reference.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public SiltBarrelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SILT_BARREL, pos, state);
    }

    /**
     * Puts one of {@code stack} into the barrel: onto the first matching stack with room, else into
     * the first empty slot. Returns false, and changes nothing, when neither exists.
     */
    public boolean addOne(ItemStack stack) {
        // An empty stack adds nothing and reports false.
        if (stack.isEmpty()) return false;
        for (ItemStack held : items) {
            // Merging is tried before any empty slot: with 64 cobblestone in slot 0 and 10 in slot
            // 3, one more cobblestone grows slot 3 to 11. The cap is the lower of the item's own
            // and the container's stack limit.
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)
                    && held.getCount() < getMaxStackSize(held)) {
                held.grow(1);
                setChanged();
                return true;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                // Stores a one-item copy, so the caller's stack keeps its count.
                items.set(i, stack.copyWithCount(1));
                setChanged();
                return true;
            }
        }
        // Reached when every slot is taken and no matching stack has room.
        return false;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ultimateskyblock.silt_barrel");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // Three rows of nine match the 27 slots of SIZE.
        return ChestMenu.threeRows(id, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh empty list first, because loading fills only the slots written in the save;
        // without it, slots saved empty would keep their earlier items.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }
}
