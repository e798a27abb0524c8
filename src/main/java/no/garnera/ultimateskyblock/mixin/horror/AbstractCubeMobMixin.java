/*
 * Changes two cube-mob behaviours by asking Horrors and Bosses about the entity: the split count
 * becomes zero when it is hooked or a boss, and contact damage is skipped while Horrors reports it
 * dazed.
 */
package no.garnera.ultimateskyblock.mixin.horror;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.fishing.Horrors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooked horrors and bosses do not split on death, and a dazed cube deals no
 * contact damage.
 */
@Mixin(AbstractCubeMob.class)
public abstract class AbstractCubeMobMixin {

    @Inject(method = "getSplitCount", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$wholeHorror(CallbackInfoReturnable<Integer> cir) {
        if (Horrors.hooked((Entity) (Object) this) || Bosses.of((Entity) (Object) this).isPresent()) {
            // Either condition alone is enough; otherwise vanilla's split count is returned
            // unchanged.
            cir.setReturnValue(0);
        }
    }

    @Inject(method = "dealDamage", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$dazedTouch(LivingEntity target, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole damage step against this target while dazed.
        if (Horrors.dazed((Entity) (Object) this)) ci.cancel();
    }
}
