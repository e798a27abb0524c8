// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerType: a villager's biome look by name.
package net.minecraft.world.entity.npc.villager;

public record VillagerType(String name) {
}
