// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: written from the mod's calls only.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
