// Stand-in for Minecraft's net.minecraft.world.item.ItemInstance: what a stack and a stack template share.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;

public interface ItemInstance {
    int count();

    boolean is(Item item);

    boolean is(TagKey<Item> tag);
}
