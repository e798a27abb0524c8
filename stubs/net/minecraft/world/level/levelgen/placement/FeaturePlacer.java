// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.FeaturePlacer: written from the mod's calls only.
package net.minecraft.world.level.levelgen.placement;

public class FeaturePlacer {
}
