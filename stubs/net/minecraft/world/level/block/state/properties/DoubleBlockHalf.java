// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: written from the mod's calls only.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
