// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ContainerOpenersCounter: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

public abstract class ContainerOpenersCounter {
}
