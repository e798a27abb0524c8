// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: written from the mod's calls only.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings() {
}
