package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.Phantom;

import no.garnera.ultimateskyblock.SkyblockConfig;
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
 * <p>The swoop tell: on the first tick of a sweep attack the phantom opens
 * a swoop tell; it is closed when the sweep stops.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.Phantom$PhantomSweepAttackGoal")
public abstract class PhantomSweepAttackGoalMixin {

    // Synthetic outer-instance field of the inner goal class.
    @Shadow @Final Phantom this$0;
    /**
     * Per-goal flag, so one sweep opens one tell however many ticks it lasts.
     */
    @Unique private boolean ultimateskyblock$told;

    @Inject(method = "tick", at = @At("HEAD"))
    private void ultimateskyblock$tell(CallbackInfo ci) {
        if (!ultimateskyblock$told) {
            ultimateskyblock$told = true;
            // The swoop interrupt does nothing here; its length comes from tellSwoopTicks.
            Tells.open(this$0, TellPayload.Kind.SWOOP, SkyblockConfig.get().tellSwoopTicks, () -> { });
        }
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void ultimateskyblock$over(CallbackInfo ci) {
        // Cleared before closing so the next sweep of this goal opens a fresh tell.
        ultimateskyblock$told = false;
        Tells.close(this$0);
    }
}
