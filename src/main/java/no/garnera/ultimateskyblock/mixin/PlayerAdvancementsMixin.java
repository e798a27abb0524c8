package no.garnera.ultimateskyblock.mixin;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.progress.Progress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Every criterion a player newly earns reaches Progress, with whether its advancement is now done. */
@Mixin(PlayerAdvancements.class)
public class PlayerAdvancementsMixin {

    /**
     * The player this tracker belongs to; Progress is told about this player.
     */
    @Shadow private ServerPlayer player;

    // RETURN with true only: a criterion already held, or an unknown one, changes nothing.
    @Inject(method = "award", at = @At("RETURN"))
    private void ultimateskyblock$awarded(AdvancementHolder holder, String criterion, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) {
            // Read after award has run, so isDone already counts the criterion just earned.
            Progress.onAwarded(player, holder, criterion,
                    ((PlayerAdvancements) (Object) this).getOrStartProgress(holder).isDone());
        }
    }
}
