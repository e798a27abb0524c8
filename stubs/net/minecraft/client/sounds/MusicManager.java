// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: each client tick it starts the situational
// music (Minecraft.getSituationalMusic) once the gap after the last track has run out (nothing is heard).
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public class MusicManager {
    private final RandomSource random = RandomSource.create();
    private @Nullable SoundInstance currentMusic;
    private @Nullable Music playingMusic;
    private int nextSongDelay = 100;

    /** One client tick: a track the situation replaces stops, a finished one clears, and the next starts when due. */
    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        Music music = minecraft.getSituationalMusic();
        if (currentMusic != null) {
            if (!music.sound().value().location().equals(currentMusic.getIdentifier()) && music.replaceCurrentMusic()) {
                minecraft.getSoundManager().stop(currentMusic);
                nextSongDelay = Mth.nextInt(random, 0, music.minDelay() / 2);
            }
            if (!minecraft.getSoundManager().isActive(currentMusic)) {
                currentMusic = null;
                playingMusic = null;
                nextSongDelay = Math.min(nextSongDelay, Mth.nextInt(random, music.minDelay(), music.maxDelay()));
            }
        }
        nextSongDelay = Math.min(nextSongDelay, music.maxDelay());
        if (currentMusic == null && nextSongDelay-- <= 0) startPlaying(music);
    }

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
