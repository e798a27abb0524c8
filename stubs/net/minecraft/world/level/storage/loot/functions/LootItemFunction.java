// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunction: changes a rolled item.
// DIRECT_CODEC reads {"function": <id of the type's codec in LOOT_FUNCTION_TYPE>, ...fields}.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    Codec<LootItemFunction> DIRECT_CODEC = BuiltInRegistries.LOOT_FUNCTION_TYPE.byNameCodec()
            .dispatch("function", LootItemFunction::codec, codec -> codec);

    MapCodec<? extends LootItemFunction> codec();
}
