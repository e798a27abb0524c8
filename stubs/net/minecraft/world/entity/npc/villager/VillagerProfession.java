// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerProfession: a villager's job by name.
package net.minecraft.world.entity.npc.villager;

public record VillagerProfession(String name) {
}
