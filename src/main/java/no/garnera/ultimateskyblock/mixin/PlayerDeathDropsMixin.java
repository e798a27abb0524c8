/*
 * Both hooks consult Grave for server players at death: one before equipment is dropped, one for
 * the experience reward. Grave is asked about items and experience separately, so one can be
 * captured while the other drops normally.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.grave.Grave;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a grave captures the player's items or experience, they are not dropped as well.
 */
@Mixin(Player.class)
abstract class PlayerDeathDropsMixin {

	@Inject(method = "dropEquipment", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$grave(ServerLevel level, CallbackInfo ci) {
		// Cancelling at HEAD skips vanilla's whole equipment drop; when capture returns false,
		// items drop as normal.
		if ((Object) this instanceof ServerPlayer player && Grave.capture(player)) {
			ci.cancel();
		}
	}

	@Inject(method = "getBaseExperienceReward", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$graveXp(ServerLevel level, CallbackInfoReturnable<Integer> cir) {
		if ((Object) this instanceof ServerPlayer player && Grave.takesXp(player)) {
			// A base reward of zero means no experience orbs drop for this death.
			cir.setReturnValue(0);
		}
	}

}
