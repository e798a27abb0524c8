// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: keeps the sounds playing (nothing is heard).
// A one-shot sound stays active until the next tick; looping and tickable sounds until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        played.add(sound);
        if (!playing.contains(sound)) playing.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Stops every sound with this id (any when null) in this category (any when null). */
    public void stop(@Nullable Identifier id, @Nullable SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getIdentifier())) && (source == null || source == s.getSource()));
    }

    public void stop() {
        playing.clear();
    }

    public void refreshCategoryVolume(SoundSource source) {}

    /** One client tick: tickable sounds update; stopped and finished one-shot sounds end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            } else if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }

    /** The sounds playing now. */
    public List<SoundInstance> playing() {
        return playing;
    }

    /** Every sound ever started, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }
}
