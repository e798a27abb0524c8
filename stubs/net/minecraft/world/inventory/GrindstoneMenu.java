// Stand-in for Minecraft's net.minecraft.world.inventory.GrindstoneMenu: the grindstone takes the enchantments off an item,
// or joins two of the same item (the two durabilities and a twentieth more); taking the result uses both inputs.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class GrindstoneMenu extends ItemCombinerMenu {
    public GrindstoneMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public GrindstoneMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory, access);
    }

    @Override
    public void createResult() {
        resultSlots.setItem(0, computeResult(inputSlots.getItem(0), inputSlots.getItem(1)));
    }

    private ItemStack computeResult(ItemStack first, ItemStack second) {
        if (first.getCount() > 1 || second.getCount() > 1 || first.isEmpty() && second.isEmpty()) return ItemStack.EMPTY;
        ItemStack result;
        if (!first.isEmpty() && !second.isEmpty()) {
            if (!ItemStack.isSameItem(first, second) || !first.isDamageableItem()) return ItemStack.EMPTY;
            result = joined(first, second, 5);
        } else {
            ItemStack only = first.isEmpty() ? second : first;
            if (!only.isEnchanted()) return ItemStack.EMPTY;
            result = only.copy();
        }
        // This clears curses too, unlike Minecraft's grindstone, which keeps them.
        result.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        result.set(DataComponents.REPAIR_COST, 0);
        return result;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        // Unlike Minecraft, this gives no experience for the removed enchantments.
        inputSlots.setItem(0, ItemStack.EMPTY);
        inputSlots.setItem(1, ItemStack.EMPTY);
    }
}
