// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: the saved settings of a world.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    String getLevelName();

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    boolean isAllowCommands();

    boolean isHardcore();

    ServerLevelData overworldData();

    /** The ids of the feature flags the world has on (as "minecraft:vanilla"). */
    java.util.Set<net.minecraft.resources.Identifier> enabledFeatures();
}
