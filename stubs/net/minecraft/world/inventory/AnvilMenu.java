// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: the anvil repairs the left item with its repair
// material on the right (a quarter of its durability and a level for each) or with a second one of it (the two
// durabilities and an eighth more, for two levels); taking the result costs the levels.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Repairable;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.standalone();
    /** How many of the right stack the repair uses (none: all of it). */
    private int repairItemCountCost;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory, access);
    }

    @Override
    public void createResult() {
        // Only repairs in this stub: Minecraft's anvil also renames, merges enchantments, adds a
        // prior-work cost and refuses costs of 40 or more.
        ItemStack left = inputSlots.getItem(0), right = inputSlots.getItem(1);
        ItemStack result = ItemStack.EMPTY;
        cost.set(0);
        repairItemCountCost = 0;
        Repairable repairable = left.get(DataComponents.REPAIRABLE);
        if (left.isDamaged() && !right.isEmpty()) {
            if (repairable != null && repairable.isValidRepairItem(right)) {
                result = left.copy();
                while (result.getDamageValue() > 0 && repairItemCountCost < right.getCount()) {
                    result.setDamageValue(Math.max(0, result.getDamageValue() - Math.max(1, left.getMaxDamage() / 4)));
                    repairItemCountCost++;
                }
                cost.set(repairItemCountCost);
            } else if (ItemStack.isSameItem(left, right)) {
                result = joined(left, right, 12);
                cost.set(2);
            }
        }
        resultSlots.setItem(0, result);
    }

    public int getCost() {
        return cost.get();
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasItem) {
        return (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-cost.get());
        ItemStack right = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && right.getCount() > repairItemCountCost) right.shrink(repairItemCountCost);
        else inputSlots.setItem(1, ItemStack.EMPTY);
        cost.set(0);
        inputSlots.setItem(0, ItemStack.EMPTY);
    }
}
