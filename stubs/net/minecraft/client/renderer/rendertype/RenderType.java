// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named render type (nothing is drawn).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record RenderType(String name, @Nullable Identifier texture) {
}
