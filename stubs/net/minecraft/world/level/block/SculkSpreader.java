// Stand-in for Minecraft's net.minecraft.world.level.block.SculkSpreader: written from the mod's calls only.
package net.minecraft.world.level.block;

public class SculkSpreader {
}
