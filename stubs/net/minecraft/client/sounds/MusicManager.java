// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: the current music track (nothing is heard).
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;

import org.jspecify.annotations.Nullable;

public class MusicManager {
    private @Nullable SoundInstance currentMusic;
    private @Nullable Music playingMusic;
    private int nextSongDelay = 100;

    public void startPlaying(Music music) {
        stopPlaying();
        playingMusic = music;
        currentMusic = SimpleSoundInstance.forMusic(music.sound().value());
        Minecraft.getInstance().getSoundManager().play(currentMusic);
        nextSongDelay = Integer.MAX_VALUE;
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            Minecraft.getInstance().getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
        playingMusic = null;
        nextSongDelay = (int) Math.min(Integer.MAX_VALUE, (long) nextSongDelay + 100);
    }

    /** The track playing, if any. */
    public @Nullable Music playing() {
        return playingMusic;
    }
}
