/*
 * Brackets each run of the phantom spawner. NightRider.runBegins is called at the start of every
 * tick, then NightRider.spawned once per phantom added. Each spawned call carries the level and
 * the player the spawn was rolled for.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.level.levelgen.PhantomSpawner;

import no.garnera.ultimateskyblock.boss.encounter.NightRider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each phantom spawned by the phantom spawner, together with the player it spawned for.
 */
@Mixin(PhantomSpawner.class)
public abstract class PhantomSpawnerRiderMixin {

	/**
	 * Called on every tick, even ticks where nothing spawns, so NightRider sees the start of each
	 * run.
	 */
	@Inject(method = "tick", at = @At("HEAD"))
	private void ultimateskyblock$run(ServerLevel level, boolean spawnEnemies, CallbackInfo ci) {
		NightRider.runBegins();
	}

	@WrapOperation(method = "tick", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V"))
	private void ultimateskyblock$rider(ServerLevel level, Entity entity, Operation<Void> original,
	                                    @Local ServerPlayer player) {
		// The entity is added first, so NightRider receives a phantom already in the world. A
		// non-phantom is still added but not reported.
		original.call(level, entity);
		if (entity instanceof Phantom phantom) {
			NightRider.spawned(level, player, phantom);
		}
	}

}
