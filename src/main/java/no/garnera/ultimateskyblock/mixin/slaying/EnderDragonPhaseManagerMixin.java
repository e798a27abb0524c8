/*
 * Watches dragon phase changes and calls BossTells.dive each time the phase is set to charging a
 * player on the server.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;

import no.garnera.ultimateskyblock.skill.perks.BossTells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Opens the dive tell on the server when the dragon starts charging a player. */
@Mixin(EnderDragonPhaseManager.class)
public abstract class EnderDragonPhaseManagerMixin {
    @Shadow @Final
    private EnderDragon dragon;

    /**
     * At TAIL the new phase is already in place when BossTells.dive runs.
     */
    @Inject(method = "setPhase", at = @At("TAIL"))
    private void ultimateskyblock$dive(EnderDragonPhase<?> target, CallbackInfo ci) {
        // Phases are shared constants, so an identity comparison is enough; the client-side check
        // limits the tell to the server's copy of the dragon.
        if (target == EnderDragonPhase.CHARGING_PLAYER && !dragon.level().isClientSide()) {
            BossTells.dive(dragon);
        }
    }
}
