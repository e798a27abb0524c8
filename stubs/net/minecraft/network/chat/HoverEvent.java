// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: what hovering over a piece of text shows.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
    record ShowItem(ItemStackTemplate item) implements HoverEvent {}
}
