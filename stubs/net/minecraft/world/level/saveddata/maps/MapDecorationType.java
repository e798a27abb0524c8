// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType: written from the mod's calls only.
package net.minecraft.world.level.saveddata.maps;

public record MapDecorationType(net.minecraft.resources.Identifier assetId) {
}
