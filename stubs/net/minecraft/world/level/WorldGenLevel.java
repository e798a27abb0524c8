// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: a level that generation writes to, with its seed.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();
}
