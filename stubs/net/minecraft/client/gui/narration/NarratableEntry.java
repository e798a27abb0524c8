// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: something that can be narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
