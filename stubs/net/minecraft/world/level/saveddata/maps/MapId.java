// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapId: written from the mod's calls only.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
