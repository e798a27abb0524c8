/*
 * Hooks entity movement and lightning. The movement vector left after vanilla edge back-off goes
 * to Herding.edge for a final say, and a lightning hit is first offered to VoidAlchemy, which can
 * stop the vanilla handling.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;
import no.garnera.ultimateskyblock.skill.perks.farming.Herding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Herding's void edge for every entity's movement, and Void Alchemy's lightning strike. */
@Mixin(Entity.class)
public class EntityVoidEdgeMixin {

	@Inject(method = "maybeBackOffFromEdge", at = @At("RETURN"), cancellable = true)
	private void ultimateskyblock$voidEdge(Vec3 delta, MoverType type, CallbackInfoReturnable<Vec3> cir) {
		Vec3 moved = cir.getReturnValue();
		Vec3 held = Herding.edge((Entity) (Object) this, moved, type);
		// This is an identity comparison. Herding.edge signals no change by returning the same
		// Vec3 it was given, and only a different object replaces the result.
		if (held != moved) {
			cir.setReturnValue(held);
		}
	}

	/**
	 * A struck guardian that Void Alchemy turns into an elder guardian takes no lightning damage.
	 */
	@Inject(method = "thunderHit", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$struck(ServerLevel level, LightningBolt lightning, CallbackInfo ci) {
		// A true result cancels the whole vanilla thunderHit body.
		if (VoidAlchemy.struckByLightning((Entity) (Object) this, level)) {
			ci.cancel();
		}
	}
}
