// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: written from the mod's calls only.
package net.minecraft.world.level.pathfinder;

public final class Path {
}
