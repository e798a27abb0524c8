// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ConstantValue: always the same number.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * Holds an int here, where Minecraft's holds a float.
 */
public record ConstantValue(int value) implements NumberProvider {
    @Override
    public float getFloat(LootContext context) {
        return value;
    }

    @Override
    public int getInt(LootContext context) {
        return value;
    }
}
