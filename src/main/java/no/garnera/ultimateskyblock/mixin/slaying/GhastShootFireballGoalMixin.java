/*
 * Follows the ghast goal's chargeTime tick by tick and opens a Tells flare tell on the tick it
 * first reaches WARN.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.Ghast;

import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a flare tell when the ghast's charge reaches WARN; its callback drops
 * the charge back to RECHARGE.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.Ghast$GhastShootFireballGoal")
public abstract class GhastShootFireballGoalMixin {
    private static final int WARN = 10;
    private static final int FIRE = 20;
    /**
     * Negative, so after the callback a charge climbing one per tick needs 50 ticks to reach WARN
     * again.
     */
    private static final int RECHARGE = -40;

    @Shadow @Final
    private Ghast ghast;
    @Shadow
    public int chargeTime;
    @Unique
    private int ultimateskyblock$lastCharge;

    @Inject(method = "tick", at = @At("TAIL"))
    private void ultimateskyblock$tell(CallbackInfo ci) {
        // Edge trigger: a move from 9 to 10 opens the tell, but a later tick that stays at 10 does
        // not open a second one.
        if (chargeTime == WARN && ultimateskyblock$lastCharge < WARN) {
            Tells.open(ghast, TellPayload.Kind.FLARE, WARN, () -> chargeTime = RECHARGE);
        }
        // Stored after the check so the next tick compares against this tick's value.
        ultimateskyblock$lastCharge = chargeTime;
    }
}
