// Stand-in for Fabric API's creative tab output (net.fabricmc.fabric.api.creativetab.v1): a creative tab's ordered item list that listeners edit.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class FabricCreativeModeTabOutput {
    private final List<ItemStack> items;

    public FabricCreativeModeTabOutput(List<ItemStack> items) {
        this.items = new ArrayList<>(items);
    }

    /** The tab's items in display order. */
    public List<ItemStack> items() {
        return items;
    }

    /** Puts the items, in order, right after the first stack of the anchor; at the end when the anchor is missing. */
    public void insertAfter(ItemLike anchor, ItemLike... newItems) {
        int at = items.size();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).is(anchor.asItem())) { at = i + 1; break; }
        }
        for (ItemLike item : newItems) items.add(at++, new ItemStack(item));
    }
}
