// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers.
package net.minecraft.world.entity.ai.behavior;

public class TransportItemsBetweenContainers {
}
