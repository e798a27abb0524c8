// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectType: kinds of effect a block has on an entity inside it.
package net.minecraft.world.entity;

public enum InsideBlockEffectType {
    FREEZE, CLEAR_FREEZE, FIRE_IGNITE, LAVA_IGNITE, EXTINGUISH
}
