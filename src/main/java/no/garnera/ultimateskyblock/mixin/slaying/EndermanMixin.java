/*
 * Lets Tricks veto the enderman's stare check and lets Tells replace its coordinate teleport.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.bestiary.Tricks;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tricks can keep an enderman from noticing a stare, and Tells can take over
 * its teleports, which then count as successful.
 */
@Mixin(Enderman.class)
public abstract class EndermanMixin {

    @Inject(method = "isBeingStaredBy", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$steadyGaze(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (Tricks.steadyGaze(player, (Enderman) (Object) this)) {
            // Answering false makes the enderman act as if this player were not staring, without
            // vanilla's own check running.
            cir.setReturnValue(false);
        }
    }

    /**
     * The descriptor selects the three-double overload that returns a boolean.
     */
    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$blink(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (Tells.blink((Enderman) (Object) this, x, y, z)) {
            // When Tells takes over, the vanilla teleport never runs and callers still see true, a
            // success.
            cir.setReturnValue(true);
        }
    }
}
