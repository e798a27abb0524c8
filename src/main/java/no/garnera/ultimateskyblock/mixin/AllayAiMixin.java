package no.garnera.ultimateskyblock.mixin;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.allay.AllayAi;

import no.garnera.ultimateskyblock.hall.HallAllays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Allays of the Hall deposit at the Hall's target instead of the usual one, and want only items in its reach. */
@Mixin(AllayAi.class)
public class AllayAiMixin {
    /**
     * Replaces the deposit target only for Hall allays; other allays fall through to vanilla.
     */
    @Inject(method = "getItemDepositPosition", at = @At("HEAD"), cancellable = true)
    private static void ultimateskyblock$hallDeposit(LivingEntity entity, CallbackInfoReturnable<Optional<PositionTracker>> cir) {
        if (entity instanceof Allay allay && HallAllays.isHall(allay)) {
            // The Optional from depositTarget is returned as given, so an empty one leaves the
            // allay with no deposit spot.
            cir.setReturnValue(HallAllays.depositTarget(allay));
        }
    }

    /**
     * Runs after the brain has sensed this tick's wanted item and before the activity is chosen,
     * so a wanted item out of the Hall's reach is replaced before the allay walks to it.
     */
    @Inject(method = "updateActivity", at = @At("HEAD"))
    private static void ultimateskyblock$hallWanted(Allay allay, CallbackInfo ci) {
        HallAllays.correctWanted(allay);
    }
}
