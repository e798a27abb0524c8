// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: the engine under the sound manager. Nothing is
// heard: a sound plays at the volume calculateVolume gives it, for as long as the stand-in gives it (no sound files
// are read: music plays two minutes, a voice ten seconds, any other one-shot sound until the next tick; a looping or
// tickable sound until it is stopped). Each sound started is kept with its volume, so the host can tell of it.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    /** One sound started, with the volume it started at. */
    public record Started(SoundInstance sound, float volume) {}

    /** The sounds playing, with the ticks each has left (-1: until stopped). */
    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();
    private final Map<SoundInstance, Float> volumes = new LinkedHashMap<>();
    private final List<Started> started = new ArrayList<>();

    /** Starts a sound at its calculated volume; a silent one that may not start silent is skipped, as in the game. */
    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        float volume = calculateVolume(sound);
        if (volume <= 0.0F && !sound.canStartSilent()) return;
        volumes.put(sound, volume);
        playing.put(sound, sound.isLooping() || sound instanceof TickableSoundInstance ? -1 : length(sound.getSource()));
        started.add(new Started(sound, volume));
    }

    private static int length(SoundSource source) {
        return switch (source) {
            // Fixed lengths in ticks, at 20 a second: 2400 is two minutes and 200 is ten seconds.
            // Minecraft plays each file to its end.
            case MUSIC, RECORDS -> 2400;
            case VOICE -> 200;
            default -> 1;
        };
    }

    /** The volume a sound plays at: its own, clamped (the stand-in's category volumes are all full). */
    private float calculateVolume(SoundInstance sound) {
        return Math.clamp(sound.getVolume(), 0.0F, 1.0F);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        volumes.remove(sound);
    }

    /** The sounds playing now, oldest first. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing.keySet());
    }

    /** The volume a playing sound plays at now, 0 when it is not playing. */
    public float volume(SoundInstance sound) {
        return volumes.getOrDefault(sound, 0.0F);
    }

    /** Every sound started, oldest first. */
    public List<Started> started() {
        return started;
    }

    /** The category's volume changed: each of its sounds playing takes its volume again. */
    public void refreshCategoryVolume(SoundSource source) {
        for (SoundInstance sound : playing.keySet()) {
            if (sound.getSource() == source) volumes.put(sound, calculateVolume(sound));
        }
    }

    /** One client tick: tickable sounds update; stopped and finished sounds end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) stop(sound);
                else volumes.put(sound, calculateVolume(sound));
            } else {
                int left = playing.get(sound);
                if (left > 0 && left - 1 == 0) stop(sound);
                else if (left > 0) playing.put(sound, left - 1);
            }
        }
    }
}
