// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: passes sounds to its SoundEngine (nothing is heard).
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    /** Stops every sound with this id (any when null) in this category (any when null). */
    public void stop(@Nullable Identifier id, @Nullable SoundSource source) {
        for (SoundInstance s : soundEngine.playing()) {
            if ((id == null || id.equals(s.getIdentifier())) && (source == null || source == s.getSource())) soundEngine.stop(s);
        }
    }

    public void stop() {
        for (SoundInstance s : soundEngine.playing()) soundEngine.stop(s);
    }

    public void refreshCategoryVolume(SoundSource source) {
        soundEngine.refreshCategoryVolume(source);
    }

    public void tick() {
        soundEngine.tick();
    }

    /** The sounds playing now. */
    public List<SoundInstance> playing() {
        return soundEngine.playing();
    }

    /** The engine, whose started sounds the host tells of. */
    public SoundEngine engine() {
        return soundEngine;
    }
}
