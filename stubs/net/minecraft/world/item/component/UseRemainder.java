// Stand-in for Minecraft's net.minecraft.world.item.component.UseRemainder: what is left after using the item up.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStackTemplate;

public record UseRemainder(ItemStackTemplate convertInto) {
}
