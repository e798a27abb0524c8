// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: written from the mod's calls only.
package net.minecraft.world.level;

public class ServerExplosion {
}
