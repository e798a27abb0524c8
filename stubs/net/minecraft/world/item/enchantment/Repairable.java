// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Repairable: the items that repair an item in an anvil.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Repairable(Set<Item> items) {
    public boolean isValidRepairItem(ItemStack stack) {
        return !stack.isEmpty() && items.contains(stack.getItem());
    }
}
