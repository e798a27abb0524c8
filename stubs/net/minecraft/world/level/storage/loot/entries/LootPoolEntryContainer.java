// Stand-in for Minecraft's loot pool entry: adds items to a roll.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootPoolEntryContainer {
    void expand(LootContext context, Consumer<ItemStack> output);

    /**
     * Weight is always 1 and there are no conditions here, whereas Minecraft's entries carry their
     * own.
     */
    default int getWeight() {
        return 1;
    }

    /** Whether the entry's conditions let it be chosen in this roll. */
    default boolean canRun(LootContext context) {
        return true;
    }
}
