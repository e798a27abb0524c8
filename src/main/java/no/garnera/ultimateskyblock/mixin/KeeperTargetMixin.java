/*
 * Stops a mob from taking a new target when Keepers blocks that mob from targeting that entity;
 * cancelling at HEAD leaves the previous target in place.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.lore.Keepers;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class KeeperTargetMixin {

	@Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$calmKeeper(@Nullable LivingEntity target, CallbackInfo ci) {
		// Clearing the target with null is never blocked, so a mob can always drop its target.
		if (target != null && Keepers.blocks((Mob) (Object) this, target)) {
			ci.cancel();
		}
	}

}
