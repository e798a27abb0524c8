// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: written from the mod's calls only.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
