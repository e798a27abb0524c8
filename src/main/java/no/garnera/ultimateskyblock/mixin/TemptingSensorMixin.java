/*
 * Applies the same Herding range and follow rules to the brain-based tempting sensor, so mobs
 * tempted through the sensor behave like mobs using the tempt goal.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.sensing.TemptingSensor;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.skill.perks.farming.Herding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The tempting sensor scans for tempting players separately from the goal;
 * it gets the same widened reach and admits the hoe as well.
 */
@Mixin(TemptingSensor.class)
public class TemptingSensorMixin {
    /**
     * The full descriptor selects the doTick that takes a ServerLevel and a PathfinderMob, and the
     * range call inside it is the one modified.
     */
    @ModifyArg(method = "doTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/PathfinderMob;)V",
        at = @At(value = "INVOKE", target =
        "Lnet/minecraft/world/entity/ai/targeting/TargetingConditions;range(D)"
            + "Lnet/minecraft/world/entity/ai/targeting/TargetingConditions;"))
    private double ultimateskyblock$rancherReach(double range, @Local(argsOnly = true) PathfinderMob mob) {
        // @Local(argsOnly = true) pulls the mob from doTick's own arguments, since the modified
        // call carries only the range.
        return Herding.temptRange(mob, range);
    }

    @Inject(method = "playerHoldingTemptation", at = @At("RETURN"), cancellable = true)
    private void ultimateskyblock$rancherHoe(PathfinderMob mob, Player player,
                                             CallbackInfoReturnable<Boolean> cir) {
        // The same rule as the goal's shouldFollow hook, so goal-driven and brain-driven mobs
        // agree on which players tempt them.
        cir.setReturnValue(Herding.follows(mob, player, cir.getReturnValueZ()));
    }
}
