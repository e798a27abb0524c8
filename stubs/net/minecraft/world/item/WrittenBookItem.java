// Stand-in for Minecraft's net.minecraft.world.item.WrittenBookItem: the written book item class.
package net.minecraft.world.item;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }
}
