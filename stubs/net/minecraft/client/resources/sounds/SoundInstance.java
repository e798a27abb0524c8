// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: one sound to play (playback does nothing).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Lacks the game's resolve and getSound, so no sound asset is looked up.
 */
public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    default boolean canStartSilent() {
        return false;
    }

    default boolean canPlaySound() {
        return true;
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
