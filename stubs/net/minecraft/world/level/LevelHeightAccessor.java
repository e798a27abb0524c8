// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: the build height of a level or chunk.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }
}
