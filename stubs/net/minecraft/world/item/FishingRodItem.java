// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: the vanilla item class (its own behaviour is not needed here).
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
