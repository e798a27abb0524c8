// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.NestedLootTable: rolls another loot table.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Unlike Minecraft's entry, this one has no weight, conditions or functions of its own.
 */
public class NestedLootTable implements LootPoolEntryContainer {
    private final Holder<LootTable> table;

    private NestedLootTable(Holder<LootTable> table) {
        this.table = table;
    }

    public static NestedLootTable lootTableReference(Holder<LootTable> table) {
        return new NestedLootTable(table);
    }

    @Override
    public void expand(LootContext context, Consumer<ItemStack> output) {
        table.value().getRandomItemsRaw(context, output);
    }
}
