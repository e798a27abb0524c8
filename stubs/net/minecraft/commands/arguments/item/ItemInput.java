// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemInput: an item named in a command.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemInput(Holder<Item> item) {
    public ItemStack createItemStack(int count) {
        return new ItemStack(item, count);
    }
}
