// Stand-in for Minecraft's net.minecraft.world.inventory.ItemCombinerMenu: two inputs (slots 0 and 1) that make a result
// (slot 2) over the player's inventory (3-38). A change to the inputs makes the result again (createResult); taking it
// runs onTake; closing the menu gives the inputs back. (The stand-in's grindstone is one too.)
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final Container inputSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            slotsChanged(this);
        }
    };
    protected final ContainerLevelAccess access;
    protected final Player player;

    protected ItemCombinerMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return ItemCombinerMenu.this.mayPickup(player, hasItem());
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemCombinerMenu.this.onTake(player, stack);
            }
        });
        addInventorySlots(inventory, 84);
    }

    /** Makes the result of the inputs, into the result slot. */
    public abstract void createResult();

    protected boolean mayPickup(Player player, boolean hasItem) {
        return true;
    }

    /** The result was taken: the inputs are used. */
    protected abstract void onTake(Player player, ItemStack stack);

    @Override
    public void slotsChanged(Container container) {
        if (container == inputSlots) createResult();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here; Minecraft's ItemCombinerMenu checks the player is still near its
        // block.
        return true;
    }

    /** Shift-click: the result or an input goes to the inventory, an inventory stack to the inputs. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index == 2 ? quickMoveResult(player, 2, 3) : quickMoveBetween(index, 0, 2);
    }
}
