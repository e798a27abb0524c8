/*
 * Cancels a shulker's teleport attempt while Quarry holds it, and tells Quarry each time an
 * attempt was stopped.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.monster.Shulker;

import no.garnera.ultimateskyblock.oath.Quarry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps a shulker that {@link Quarry} holds from teleporting away. */
@Mixin(Shulker.class)
public abstract class ShulkerQuarryMixin {

    @Inject(method = "teleportSomewhere", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$quarryStays(CallbackInfoReturnable<Boolean> cir) {
        // The check runs at HEAD, so vanilla's teleport search never starts for a held shulker.
        if (Quarry.holds((Shulker) (Object) this)) {
            Quarry.held((Shulker) (Object) this);
            // False reports to the caller that no teleport happened.
            cir.setReturnValue(false);
        }
    }
}
