// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealableBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
