// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: receives narration parts.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void add(NarratedElementType type, String contents) {
        add(type, Component.literal(contents));
    }
}
