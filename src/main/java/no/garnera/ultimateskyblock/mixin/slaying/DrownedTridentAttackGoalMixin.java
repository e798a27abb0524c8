/*
 * Stops a drowned from starting its trident attack while a trick marks it as disarmed.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.zombie.Drowned;

import no.garnera.ultimateskyblock.bestiary.Tricks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A disarmed drowned does not start its trident throw while the trick holds. */
@Mixin(targets = "net.minecraft.world.entity.monster.zombie.Drowned$DrownedTridentAttackGoal")
public abstract class DrownedTridentAttackGoalMixin {

    /**
     * The drowned this goal belongs to, read through the shadowed final field.
     */
    @Shadow @Final private Drowned drowned;

    /**
     * Hooks the HEAD of canUse, so vanilla's own checks are skipped whenever the trick applies.
     */
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$disarmed(CallbackInfoReturnable<Boolean> cir) {
        // When Tricks.disarmed is false, canUse runs and decides as usual.
        if (Tricks.disarmed(drowned)) {
            // Returning false only blocks the goal from starting.
            cir.setReturnValue(false);
        }
    }
}
