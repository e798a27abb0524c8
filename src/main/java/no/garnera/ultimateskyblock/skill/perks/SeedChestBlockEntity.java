/*
 * A 27-slot container block entity that only accepts saplings and crimson or warped fungus. The
 * same seed check guards both canPlaceItem and every chest slot of its menu. Instances in a server
 * level are kept in a static weak set: setLevel and clearRemoved add them, setRemoved drops them,
 * and loaded() hands out a snapshot. countItem and take sum and drain matching stacks across all
 * slots. The item list is rebuilt on load and written back on save.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

/**
 * Seedchest - 27 slots that accept saplings and fungi only.
 */
public class SeedChestBlockEntity extends BaseContainerBlockEntity {

    public static final int SIZE = 27;

    /** Every seedchest loaded in a server level. */
    private static final Set<SeedChestBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Replaced wholesale by setItems and loadAdditional, so other code should read it through
     * getItems rather than keep a reference to it.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public SeedChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SEED_CHEST, pos, state);
    }

    /** Saplings and fungi - the only things a seedchest takes. */
    public static boolean seed(ItemStack stack) {
        return stack.is(ItemTags.SAPLINGS) || stack.is(Items.CRIMSON_FUNGUS) || stack.is(Items.WARPED_FUNGUS);
    }

    /**
     * Returns a copy, so callers can iterate while setRemoved changes the set; weak keys also let
     * entities that are no longer referenced drop out.
     */
    static List<SeedChestBlockEntity> loaded() {
        return List.copyOf(LOADED);
    }

    static void clearLoaded() {
        LOADED.clear();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Client-side copies are never registered, so loaded() sees only server entities.
        if (level instanceof ServerLevel) {
            LOADED.add(this);
        }
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // registers again when the block entity is restored
        if (level instanceof ServerLevel) {
            LOADED.add(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel) {
            LOADED.remove(this);
        }
    }

    /** How many of the item the chest holds. */
    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : items) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Removes up to {@code count} of the item and returns how many were taken. */
    int take(Item item, int count) {
        // Drains slots in order; for example, slots of 5 and 10 oak saplings with count 8 give 5
        // then 3, leaving 0 and 7 and returning 8.
        int left = count;
        for (ItemStack stack : items) {
            // Stops once the request is met; a zero or negative count ends here at once and
            // returns 0.
            if (left <= 0) {
                break;
            }
            if (stack.is(item)) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }
        // Marks the entity changed only when at least one item was removed.
        if (left < count) {
            setChanged();
        }
        return count - left;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    /** Only seeds go in. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The slot index is ignored; only the item matters.
        return seed(stack);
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
        return Component.translatable("block.ultimateskyblock.seed_chest");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new Menu(id, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Starts from a fresh empty list so slots missing from the saved data end up empty rather
        // than keeping old stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    /** The vanilla 27-slot chest screen, with the seed filter wrapped around each slot. */
    static final class Menu extends ChestMenu {

        Menu(int id, Inventory inventory, Container chest) {
            // Three rows of nine match SIZE, so the chest's slots come first in the slot list,
            // followed by the player inventory.
            super(MenuType.GENERIC_9x3, id, inventory, chest, 3);
            for (int i = 0; i < chest.getContainerSize(); i++) {
                Slot plain = slots.get(i);
                // Rebuilt at the same container index and screen position, with mayPlace limited
                // to seeds.
                Slot seeds = new Slot(chest, i, plain.x, plain.y) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return SeedChestBlockEntity.seed(stack);
                    }
                };
                // Copies the menu index so the replacement sits exactly where the original slot
                // did.
                seeds.index = plain.index;
                slots.set(i, seeds);
            }
        }
    }
}
