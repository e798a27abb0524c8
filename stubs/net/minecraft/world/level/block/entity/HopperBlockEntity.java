// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: a vanilla container block entity with 5 slots that moves items each 8 ticks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 5-slot container whose tick, once its cooldown is spent and the block is enabled, pushes one
 * item toward the faced container and pulls one from the container above or from item entities
 * resting on it; any move restarts an 8-tick cooldown.
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity implements Hopper {
    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    @Override
    public double getLevelX() {
        return worldPosition.getX() + 0.5;
    }

    @Override
    public double getLevelY() {
        return worldPosition.getY() + 0.5;
    }

    @Override
    public double getLevelZ() {
        return worldPosition.getZ() + 0.5;
    }

    @Override
    public boolean isGridAligned() {
        return true;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.hopper");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new net.minecraft.world.inventory.HopperMenu(containerId, inventory, this);
    }

    /** Ticks until the hopper moves again; a move sets it to 8. */
    private int cooldownTime = -1;

    /**
     * The hopper's tick: once its cooldown is spent and while it is enabled, it gives one item to the container it
     * faces and takes one from the container above (or item entities on it); a move starts the cooldown again.
     */
    public static void pushItemsTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldownTime > 0) return;
        hopper.cooldownTime = 0;
        if (!state.getValue(net.minecraft.world.level.block.HopperBlock.ENABLED)) return;
        boolean moved = !hopper.isEmpty() && ejectItems(level, pos, state, hopper);
        if (!hopper.isFull()) moved |= suckInItems(level, hopper);
        if (moved) {
            hopper.cooldownTime = 8;
            hopper.setChanged();
        }
    }

    private boolean isFull() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack there = getItem(slot);
            if (there.isEmpty() || there.getCount() < there.getMaxStackSize()) return false;
        }
        return true;
    }

    private static boolean ejectItems(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        net.minecraft.core.Direction facing = state.getValue(net.minecraft.world.level.block.HopperBlock.FACING);
        net.minecraft.world.Container target = getContainerAt(level, pos.relative(facing));
        if (target == null) return false;
        for (int slot = 0; slot < hopper.getContainerSize(); slot++) {
            ItemStack there = hopper.getItem(slot);
            if (there.isEmpty()) continue;
            if (addItem(hopper, target, there.copyWithCount(1), facing.getOpposite()).isEmpty()) {
                hopper.removeItem(slot, 1);
                target.setChanged();
                return true;
            }
        }
        return false;
    }

    /** The container at the position: a block's container block entity, else none. */
    public static net.minecraft.world.Container getContainerAt(net.minecraft.world.level.Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock chest) {
            return net.minecraft.world.level.block.ChestBlock.getContainer(chest, state, level, pos, true);
        }
        return level.getBlockEntity(pos) instanceof net.minecraft.world.Container container ? container : null;
    }

    /** Moves as much of the stack as fits into the container; returns what is left. */
    public static ItemStack addItem(net.minecraft.world.Container from, net.minecraft.world.Container to, ItemStack stack,
            net.minecraft.core.Direction side) {
        int[] slots;
        if (to instanceof net.minecraft.world.WorldlyContainer worldly && side != null) {
            slots = worldly.getSlotsForFace(side);
        } else {
            slots = java.util.stream.IntStream.range(0, to.getContainerSize()).toArray();
        }
        for (int slot : slots) {
            if (stack.isEmpty()) break;
            if (!to.canPlaceItem(slot, stack)) continue;
            if (to instanceof net.minecraft.world.WorldlyContainer worldly && side != null
                    && !worldly.canPlaceItemThroughFace(slot, stack, side)) continue;
            ItemStack there = to.getItem(slot);
            if (there.isEmpty()) {
                int move = Math.min(stack.getCount(), to.getMaxStackSize(stack));
                to.setItem(slot, stack.split(move));
            } else if (ItemStack.isSameItemSameComponents(there, stack)) {
                int move = Math.min(stack.getCount(), Math.min(there.getMaxStackSize(), to.getMaxStackSize()) - there.getCount());
                if (move > 0) {
                    there.grow(move);
                    stack.shrink(move);
                    to.setChanged();
                }
            }
        }
        return stack;
    }

    /** Takes what it can of an item entity into the container (a whole stack taken leaves the entity empty); true if anything was taken. */
    public static boolean addItem(net.minecraft.world.Container to, net.minecraft.world.entity.item.ItemEntity item) {
        ItemStack before = item.getItem().copy();
        ItemStack left = addItem(null, to, item.getItem().copy(), null);
        if (left.isEmpty()) {
            item.setItem(ItemStack.EMPTY);
            item.discard();
        } else {
            item.setItem(left);
        }
        return left.getCount() != before.getCount();
    }

    /** Pulls items into the hopper from the container above it, or from item entities lying on it. */
    public static boolean suckInItems(net.minecraft.world.level.Level level, Hopper hopper) {
        BlockPos above = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ());
        net.minecraft.world.Container source = getContainerAt(level, above);
        if (source != null) {
            int[] slots = source instanceof net.minecraft.world.WorldlyContainer worldly
                    ? worldly.getSlotsForFace(net.minecraft.core.Direction.DOWN)
                    : java.util.stream.IntStream.range(0, source.getContainerSize()).toArray();
            for (int slot : slots) {
                ItemStack there = source.getItem(slot);
                if (there.isEmpty()) continue;
                if (source instanceof net.minecraft.world.WorldlyContainer worldly
                        && !worldly.canTakeItemThroughFace(slot, there, net.minecraft.core.Direction.DOWN)) continue;
                ItemStack one = there.copyWithCount(1);
                if (addItem(source, hopper, one, net.minecraft.core.Direction.DOWN).isEmpty()) {
                    source.removeItem(slot, 1);
                    return true;
                }
            }
            return false;
        }
        // Item entities are pulled even when a solid full block sits above, unlike Minecraft,
        // where such a block stops this pull.
        boolean moved = false;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(hopper.getLevelX() - 0.5, hopper.getLevelY(),
                hopper.getLevelZ() - 0.5, hopper.getLevelX() + 0.5, hopper.getLevelY() + 1.5, hopper.getLevelZ() + 0.5);
        for (net.minecraft.world.entity.item.ItemEntity item : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
            moved |= addItem(hopper, item);
        }
        return moved;
    }
}
