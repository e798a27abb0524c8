package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.Blaze;

import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a flame tell when the blaze's volley is FLAME_TICKS away; its callback
 * resets the attack cycle to a rest of REST_TICKS and uncharges the blaze.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.Blaze$BlazeAttackGoal")
public abstract class BlazeAttackGoalMixin {
    /**
     * The tell runs for exactly the ticks left before the volley, so both end together.
     */
    private static final int FLAME_TICKS = 20;
    private static final int REST_TICKS = 100;

    @Shadow @Final
    private Blaze blaze;
    @Shadow
    private int attackStep;
    @Shadow
    private int attackTime;

    @Inject(method = "tick", at = @At("TAIL"))
    private void ultimateskyblock$tell(CallbackInfo ci) {
        // The check is at TAIL, after vanilla has updated both fields for this tick.
        if (attackStep == 1 && attackTime == FLAME_TICKS) {
            // The callback writes this goal's fields and charged flag directly, so it must run
            // while the goal still holds this blaze.
            Tells.open(blaze, TellPayload.Kind.FLAME, FLAME_TICKS, () -> {
                attackStep = 0;
                // REST_TICKS of 100 is about five seconds before the next cycle.
                attackTime = REST_TICKS;
                ((BlazeInvoker) blaze).ultimateskyblock$setCharged(false);
            });
        }
    }
}
