/*
 * Keeps an enderman that Quarry holds from teleporting. Both teleport methods report failure
 * instead of moving it, and the random teleport also notifies Quarry.held.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.monster.Enderman;

import no.garnera.ultimateskyblock.oath.Quarry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Enderman.class, priority = 500)
public abstract class EnderManQuarryMixin {

    @Inject(method = "teleport()Z", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$quarryStays(CallbackInfoReturnable<Boolean> cir) {
        if (Quarry.holds((Enderman) (Object) this)) {
            Quarry.held((Enderman) (Object) this);
            // Returning false at HEAD skips the teleport and tells the caller it failed.
            cir.setReturnValue(false);
        }
    }

    /**
     * The targeted teleport is blocked the same way, but without notifying Quarry.
     */
    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$quarryStaysPut(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (Quarry.holds((Enderman) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
