// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory.
package net.minecraft.world.entity;

/**
 * Carries no spawn caps or friendliness flags, unlike Minecraft's enum.
 */
public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC
}
