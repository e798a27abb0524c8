// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PhantomSpawner: written from the mod's calls only.
package net.minecraft.world.level.levelgen;

public class PhantomSpawner {
}
