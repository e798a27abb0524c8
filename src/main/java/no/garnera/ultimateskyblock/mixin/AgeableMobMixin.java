/*
 * Runs Herding.grow at the end of every aiStep of every ageable mob. There is no side or world
 * check here, so any filtering happens inside Herding.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.AgeableMob;

import no.garnera.ultimateskyblock.skill.perks.farming.Herding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets Herding apply the herdsman's growth every tick. */
@Mixin(AgeableMob.class)
public class AgeableMobMixin {
    /**
     * At TAIL, the mob's own aiStep work for this tick has already run when Herding sees it.
     */
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void ultimateskyblock$herdsmanGrowth(CallbackInfo ci) {
        Herding.grow((AgeableMob) (Object) this);
    }
}
