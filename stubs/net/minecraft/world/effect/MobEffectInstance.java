// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: an effect with duration, amplifier and flags.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other);
    }

    /** Counts the duration down by one tick; false once it has run out. */
    public boolean tickDown() {
        if (!isInfiniteDuration() && duration > 0) duration--;
        return isInfiniteDuration() || duration > 0;
    }

    @Override
    public String toString() {
        // Always writes the amplifier and the raw tick count and no flags, unlike the game, which
        // leaves out " x 1" at amplifier zero, describes the duration and notes hidden particles
        // or icon.
        return effect.value() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
