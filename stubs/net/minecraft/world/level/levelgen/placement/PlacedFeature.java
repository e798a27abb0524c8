// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: written from the mod's calls only.
package net.minecraft.world.level.levelgen.placement;

public record PlacedFeature() {
}
