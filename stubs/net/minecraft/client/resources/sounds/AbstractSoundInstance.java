// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: a sound's settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    @Override public Identifier getIdentifier() { return identifier; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
    @Override public int getDelay() { return delay; }
    /**
     * Returns the field as set, while the game also scales volume and pitch by the resolved
     * sound's sampled values; here no sound is ever resolved.
     */
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public Attenuation getAttenuation() { return attenuation; }

    @Override
    public String toString() {
        return "SoundInstance[" + identifier + "]";
    }
}
