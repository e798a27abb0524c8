// Stand-in for Minecraft's net.minecraft.world.level.block.entity.PotDecorations: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

public record PotDecorations() {
}
