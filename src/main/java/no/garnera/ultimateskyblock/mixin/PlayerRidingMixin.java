/*
 * Keeps a player mounted while LineRider reports them hanging, by making the dismount request
 * check answer false.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.skill.perks.LineRider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public class PlayerRidingMixin {

	@Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$holdTheLine(CallbackInfoReturnable<Boolean> cir) {
		// When the player is not hanging, vanilla decides as usual, typically from the sneak
		// input.
		if (LineRider.hanging((Player) (Object) this)) {
			cir.setReturnValue(false);
		}
	}

}
