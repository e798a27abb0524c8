// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TemptGoal: an AI goal; the mod only mixes into it.
package net.minecraft.world.entity.ai.goal;

public class TemptGoal {
}
