/*
 * Adjusts a tempt goal in two places through Herding: the scan range used when the goal decides
 * whether to start, and the per-player follow test. Both hooks hand Herding the vanilla value, and
 * Herding returns the value that is actually used.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.TemptGoal;

import no.garnera.ultimateskyblock.skill.perks.farming.Herding;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the rancher's reach and, for a hoe in hand, the following.
 */
@Mixin(TemptGoal.class)
public class TemptGoalMixin {
    /**
     * Shadow of the goal's tempted mob, which both Herding calls receive.
     */
    @Shadow @Final protected Mob mob;

    // widens the range of the targeting conditions the goal scans with
    @ModifyArg(method = "canUse", at = @At(value = "INVOKE", target =
        "Lnet/minecraft/world/entity/ai/targeting/TargetingConditions;range(D)"
            + "Lnet/minecraft/world/entity/ai/targeting/TargetingConditions;"))
    private double ultimateskyblock$rancherReach(double range) {
        // Herding receives vanilla's range and returns the range used; returning it unchanged
        // keeps vanilla's reach.
        return Herding.temptRange(mob, range);
    }

    @Inject(method = "shouldFollow", at = @At("RETURN"), cancellable = true)
    private void ultimateskyblock$rancherHoe(LivingEntity who, CallbackInfoReturnable<Boolean> cir) {
        // The result is always overwritten, but vanilla's own answer is passed in, so Herding can
        // keep it or change it.
        cir.setReturnValue(Herding.follows(mob, who, cir.getReturnValueZ()));
    }
}
