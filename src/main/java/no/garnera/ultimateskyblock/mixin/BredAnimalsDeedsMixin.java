/*
 * Hooks the vanilla bred-animals advancement trigger. Before the trigger's own criteria run, it
 * forwards the event to Progress with the first parent, and to Herding with both parents and the
 * child.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.advancements.triggers.BredAnimalsTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;

import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.skill.perks.farming.Herding;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes every breeding advancement trigger to Progress and Herding; the child may be null.
 */
@Mixin(BredAnimalsTrigger.class)
public class BredAnimalsDeedsMixin {
    @Inject(method = "trigger", at = @At("HEAD"))
    private void ultimateskyblock$farmingDeeds(
            ServerPlayer player, Animal parent, Animal partner, @Nullable AgeableMob child, CallbackInfo ci) {
        // Only the first parent reaches Progress; the partner and child are not given to it.
        Progress.onBred(player, parent);
        Herding.onBred(player, parent, partner, child);
    }
}
