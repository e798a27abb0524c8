// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: the vanilla item class (its own behaviour is not needed here).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
