// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: the dye colour of a leather item.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
