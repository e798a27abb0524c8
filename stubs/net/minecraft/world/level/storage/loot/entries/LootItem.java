// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootItem: one stack of an item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;

public class LootItem implements LootPoolEntryContainer {
    private final ItemLike item;
    private final int count;

    private LootItem(ItemLike item, int count) {
        this.item = item;
        this.count = count;
    }

    public static LootItem lootTableItem(ItemLike item) {
        return new LootItem(item, 1);
    }

    /**
     * This overload exists only in the stub: Minecraft's LootItem takes no count.
     */
    public static LootItem lootTableItem(ItemLike item, int count) {
        return new LootItem(item, count);
    }

    @Override
    public void expand(LootContext context, Consumer<ItemStack> output) {
        output.accept(new ItemStack(item, count));
    }
}
