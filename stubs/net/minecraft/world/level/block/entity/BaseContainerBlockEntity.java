// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: a block entity holding a list of item slots, and
// its lock (none).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private Component name;
    private net.minecraft.world.LockCode lockKey = net.minecraft.world.LockCode.NO_LOCK;
    /** The slots when this class keeps them (built with a size); null when a subclass keeps its own. */
    private NonNullList<ItemStack> items;
    /** The number of slots this class keeps; -1 when a subclass keeps its own. */
    private final int size;

    /** For a subclass that keeps its own slots: it gives getContainerSize, getItems, setItems and their saving. */
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.size = -1;
    }

    /** This class keeps a fixed number of slots, and loads and saves them with the block entity. */
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    /** Reads the slots this class keeps into the fresh list; a container with a loot table reads that first. */
    protected void loadItems(ValueInput input, NonNullList<ItemStack> items) {
        ContainerHelper.loadAllItems(input, items);
    }

    /** Writes the slots this class keeps; a container with a loot table writes that instead. */
    protected void saveItems(ValueOutput output, NonNullList<ItemStack> items) {
        ContainerHelper.saveAllItems(output, items);
    }

    protected abstract Component getDefaultName();

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.name = input.read("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC).orElse(null);
        if (size >= 0) {
            items = NonNullList.withSize(size, ItemStack.EMPTY);
            loadItems(input, items);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The lock is never loaded or saved here, unlike Minecraft.
        output.storeNullable("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC, name);
        if (size >= 0) saveItems(output, items);
    }

    public boolean hasCustomName() {
        return name != null;
    }

    public Component getCustomName() {
        return name;
    }

    public void setCustomName(Component name) {
        this.name = name;
    }

    public Component getName() {
        return name != null ? name : getDefaultName();
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    /**
     * Always true here; Minecraft refuses a player who cannot open the container's lock.
     */
    public boolean canOpen(Player player) {
        return true;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(containerId, inventory) : null;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : getItems()) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return getItems().get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(getItems(), slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(getItems(), slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is stored at any count here; Minecraft trims it to the slot's maximum.
        getItems().set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getCenter()) <= 64.0;
    }

    @Override
    public void clearContent() {
        getItems().replaceAll(s -> ItemStack.EMPTY);
    }
}
