/*
 * Passes the block position to VoidAlchemy when a breeze's wind charge hits a block on the server.
 * This runs before vanilla's own hit handling, and player wind charges and client copies are
 * ignored.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractWindCharge.class)
public class AbstractWindChargeMixin {
    /** Hands the block a breeze's wind charge hits to VoidAlchemy. */
    @Inject(method = "onHitBlock", at = @At("HEAD"))
    private void ultimateskyblock$forge(BlockHitResult hit, CallbackInfo ci) {
        // The double cast goes through Object because, at compile time, the mixin class is not a
        // subtype of AbstractWindCharge.
        AbstractWindCharge self = (AbstractWindCharge) (Object) this;
        // Only a BreezeWindCharge in a ServerLevel goes on.
        if (!(self instanceof BreezeWindCharge) || !(self.level() instanceof ServerLevel level)) return;

        VoidAlchemy.windChargeHit(level, hit.getBlockPos());
    }
}
