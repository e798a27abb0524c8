// Stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: written from the mod's calls only.
package net.minecraft.world.level;

public abstract class BaseSpawner {
}
