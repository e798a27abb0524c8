// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.TemptingSensor.
package net.minecraft.world.entity.ai.sensing;

public class TemptingSensor {
}
