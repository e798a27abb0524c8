/*
 * Hands the leap goal's start to Tells.crouch with the mob, its current target and the vertical
 * leap speed yd.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;

import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Tells open a crouch before the leap; the vanilla leap is skipped when
 * it does.
 */
@Mixin(LeapAtTargetGoal.class)
public abstract class LeapAtTargetGoalMixin {
    @Shadow
    @Final
    private Mob mob;
    @Shadow
    private LivingEntity target;
    @Shadow
    @Final
    private float yd;

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$crouch(CallbackInfo ci) {
        // A true answer skips vanilla start entirely, so no vanilla leap is made on that call;
        // false leaves vanilla's start untouched.
        if (Tells.crouch(mob, target, yd)) ci.cancel();
    }
}
