/*
 * Mixin getter and setter for the music manager's private nextSongDelay, plus a getter for the
 * current music instance, letting other code read or change the delay.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MusicManager.class)
public interface MusicManagerAccessor {
    @Accessor("nextSongDelay")
    int ultimateskyblock$nextSongDelay();

    @Accessor("nextSongDelay")
    void ultimateskyblock$setNextSongDelay(int delay);

    @Accessor("currentMusic")
    SoundInstance ultimateskyblock$currentMusic();
}
