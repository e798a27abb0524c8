// Stand-in for Minecraft's net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner.
package net.minecraft.world.entity.npc.wanderingtrader;

public class WanderingTraderSpawner {
}
