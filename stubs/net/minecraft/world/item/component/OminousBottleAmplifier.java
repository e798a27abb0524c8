// Stand-in for Minecraft's net.minecraft.world.item.component.OminousBottleAmplifier: the Bad Omen level of an ominous bottle.
package net.minecraft.world.item.component;

public record OminousBottleAmplifier(int value) {
}
