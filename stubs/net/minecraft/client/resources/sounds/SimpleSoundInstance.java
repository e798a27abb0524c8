// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a fixed sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(identifier, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.location(), SoundSource.UI, volume, pitch, RandomSource.create(),
                false, 0, Attenuation.NONE, 0, 0, 0, true);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return forUI(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance forAmbientAddition(SoundEvent event) {
        return new SimpleSoundInstance(event.location(), SoundSource.AMBIENT, 1.0F, 1.0F, RandomSource.create(),
                false, 0, Attenuation.NONE, 0, 0, 0, true);
    }

    public static SimpleSoundInstance forMusic(SoundEvent event) {
        return new SimpleSoundInstance(event.location(), SoundSource.MUSIC, 1.0F, 1.0F, RandomSource.create(),
                false, 0, Attenuation.NONE, 0, 0, 0, true);
    }
}
