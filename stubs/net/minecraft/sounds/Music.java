// Stand-in for Minecraft's net.minecraft.sounds.Music: a music track with its delays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public record Music(Holder<SoundEvent> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
    public Holder<SoundEvent> getEvent() { return sound; }
    public Holder<SoundEvent> event() { return sound; }
    public int getMinDelay() { return minDelay; }
    public int getMaxDelay() { return maxDelay; }
    public boolean replaceCurrentMusic() { return replaceCurrentMusic; }
}
