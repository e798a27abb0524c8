// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenSettings: a world's options and dimensions.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options, WorldDimensions dimensions) {
}
