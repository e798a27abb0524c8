/*
 * Wraps the explosion a large fireball makes on hit and swaps its fire flag and block interaction
 * when the fireball's owner is a mob that Bosses recognises. Every other fireball explodes with
 * exactly the arguments vanilla passed.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.boss.Bosses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fireballs shot by a boss explode without fire and without breaking blocks.
 */
@Mixin(LargeFireball.class)
public abstract class LargeFireballBossMixin {

	@WrapOperation(method = "onHit", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;explode(Lnet/minecraft/world/entity/Entity;DDDFZLnet/minecraft/world/level/Level$ExplosionInteraction;)V"))
	private void ultimateskyblock$bossFireball(Level level, Entity source, double x, double y, double z,
	                                           float power, boolean fire, Level.ExplosionInteraction interaction,
	                                           Operation<Void> original) {
		// A missing owner, an owner that is not a Mob, or a Mob that is not a boss falls through
		// to the unchanged call. Position, source and power are passed through in both paths, so
		// only fire and block damage differ.
		if (((LargeFireball) (Object) this).getOwner() instanceof Mob owner
			&& Bosses.of(owner).isPresent()) {
			// The early return keeps it to exactly one explosion per hit; without it the unchanged
			// call below would run as well.
			original.call(level, source, x, y, z, power, false, Level.ExplosionInteraction.NONE);
			return;
		}
		original.call(level, source, x, y, z, power, fire, interaction);
	}

}
