// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemInput: an item named in a command, with the
// components given in its brackets.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemInput(Holder<Item> item, DataComponentPatch components) {
    /**
     * The game's version also takes a flag to reject counts above the max stack size; this one
     * never checks.
     */
    public ItemStack createItemStack(int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(components);
        return stack;
    }
}
