// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil: reads haste and conduit power off an entity.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /**
     * Haste only, unlike Minecraft, which also counts conduit power.
     */
    public static boolean hasDigSpeed(LivingEntity entity) {
        return entity.hasEffect(MobEffects.HASTE);
    }

    public static int getDigSpeedAmplification(LivingEntity entity) {
        MobEffectInstance haste = entity.getEffect(MobEffects.HASTE);
        return haste == null ? 0 : haste.getAmplifier();
    }
}
