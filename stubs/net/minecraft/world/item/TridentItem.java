// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: the trident item class.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.world.item.component.Tool;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    /** A tool that mines nothing faster and takes two durability per block. */
    public static Tool createToolProperties() {
        return new Tool(List.of(), 1.0F, 2, false);
    }
}
