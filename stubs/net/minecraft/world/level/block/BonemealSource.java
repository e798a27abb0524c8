// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealSource: written from the mod's calls only.
package net.minecraft.world.level.block;

public enum BonemealSource { INTERACTION, DISPENSER, OTHER }
