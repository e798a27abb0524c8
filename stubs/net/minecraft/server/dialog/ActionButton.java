// Stand-in for Minecraft's net.minecraft.server.dialog.ActionButton: a dialog button (label, tooltip, width, action).
package net.minecraft.server.dialog;

import net.minecraft.network.chat.Component;

import java.util.Optional;

public record ActionButton(Component label, Optional<Component> tooltip, int width, Optional<Object> action) {
}
