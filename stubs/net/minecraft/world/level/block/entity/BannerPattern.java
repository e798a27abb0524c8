// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPattern: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

public record BannerPattern(net.minecraft.resources.Identifier assetId, String translationKey) {
}
