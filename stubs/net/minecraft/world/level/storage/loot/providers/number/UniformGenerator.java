// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.UniformGenerator: a number drawn evenly
// between min and max.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Bounds are plain floats here, where Minecraft's takes number providers.
 */
public record UniformGenerator(float min, float max) implements NumberProvider {
    @Override
    public float getFloat(LootContext context) {
        return min + context.getRandom().nextFloat() * (max - min);
    }

    @Override
    public int getInt(LootContext context) {
        int low = (int) Math.floor(min);
        int high = (int) Math.floor(max);
        return high <= low ? low : context.getRandom().nextIntBetweenInclusive(low, high);
    }
}
