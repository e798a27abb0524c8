// Stand-in for Minecraft's net.minecraft.world.item.EnderEyeItem: the eye of ender.
package net.minecraft.world.item;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Item.Properties properties) {
        super(properties);
    }
}
