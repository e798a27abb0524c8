// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: the status effects the mod names, as holders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BAD_OMEN = make("bad_omen", false);
    public static final Holder<MobEffect> DARKNESS = make("darkness", false);
    public static final Holder<MobEffect> FIRE_RESISTANCE = make("fire_resistance", true);
    public static final Holder<MobEffect> GLOWING = make("glowing", true);
    public static final Holder<MobEffect> HASTE = make("haste", true);
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = make("hero_of_the_village", true);
    public static final Holder<MobEffect> INVISIBILITY = make("invisibility", true);
    public static final Holder<MobEffect> JUMP_BOOST = make("jump_boost", true);
    public static final Holder<MobEffect> LUCK = make("luck", true);
    public static final Holder<MobEffect> MINING_FATIGUE = make("mining_fatigue", false);
    public static final Holder<MobEffect> NIGHT_VISION = make("night_vision", true);
    public static final Holder<MobEffect> RAID_OMEN = make("raid_omen", false);
    public static final Holder<MobEffect> REGENERATION = make("regeneration", true);
    public static final Holder<MobEffect> RESISTANCE = make("resistance", true);
    public static final Holder<MobEffect> SATURATION = make("saturation", true);
    public static final Holder<MobEffect> SLOWNESS = make("slowness", false);
    public static final Holder<MobEffect> SLOW_FALLING = make("slow_falling", true);
    public static final Holder<MobEffect> SPEED = make("speed", true);
    public static final Holder<MobEffect> STRENGTH = make("strength", true);
    public static final Holder<MobEffect> WATER_BREATHING = make("water_breathing", true);
    public static final Holder<MobEffect> WEAKNESS = make("weakness", false);
    public static final Holder<MobEffect> WITHER = make("wither", false);

    private MobEffects() {
    }

    /**
     * Each effect here is a direct holder around a new MobEffect and is never entered in a
     * registry, unlike Minecraft, where MobEffects registers each effect and hands out its
     * registry holder.
     */
    private static Holder<MobEffect> make(String name, boolean beneficial) {
        return Holder.direct(new MobEffect("effect.minecraft." + name, beneficial));
    }
}
