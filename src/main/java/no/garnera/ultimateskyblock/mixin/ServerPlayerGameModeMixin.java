/*
 * Brackets each server-side block break by a player with two Skills calls: one before the vanilla
 * break logic and one after it, which carries the boolean outcome.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import no.garnera.ultimateskyblock.skill.Skills;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells the Skills which block the player is breaking, before the break and
 * after it with whether it succeeded.
 */
@Mixin(ServerPlayerGameMode.class)
public class ServerPlayerGameModeMixin {

    /**
     * Shadow of the game mode's owning player, so both hooks can say who is breaking.
     */
    @Shadow @Final protected ServerPlayer player;

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void ultimateskyblock$beginHarvest(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // This runs before any vanilla checks, so it fires even for breaks that later fail.
        Skills.beginHarvest(player, pos);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void ultimateskyblock$endHarvest(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // RETURN covers every return path of destroyBlock. The flag is false when the break was
        // refused or failed, so Skills can tell a finished break from one that never happened.
        Skills.endHarvest(player, pos, cir.getReturnValueZ());
    }
}
