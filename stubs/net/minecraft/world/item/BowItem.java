// Stand-in for Minecraft's net.minecraft.world.item.BowItem: the vanilla item class (its own behaviour is not needed here).
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
