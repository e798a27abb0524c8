// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.ExplorationMapFunction: turns an empty map into
// a map of the nearest structure of a tag (the stand-in returns the item unchanged: it has no world generation to search).
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public class ExplorationMapFunction implements LootItemFunction {
    public static final MapCodec<ExplorationMapFunction> CODEC = MapCodec.unit(new ExplorationMapFunction());

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        return stack;
    }

    @Override
    public MapCodec<ExplorationMapFunction> codec() {
        return CODEC;
    }
}
