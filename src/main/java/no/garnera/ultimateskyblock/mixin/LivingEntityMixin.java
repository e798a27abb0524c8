/*
 * Each hook forwards the entity to one of the mod's subsystems, which either returns a decision or
 * records an event. Death loot is bracketed: MobFarm.claim and Skills.beginKill run before vanilla
 * drops loot, and Skills.endKill, Quarry.route and MobFarm.gather run after it, so those
 * subsystems see the kill both before and after its drops. Totem protection passes through three
 * hooks: IronWard at HEAD, VoidTotem inside the tag test, then VoidTotem.rescue at RETURN.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.hardcore.IronWard;
import no.garnera.ultimateskyblock.hardcore.VoidTotem;
import no.garnera.ultimateskyblock.mechanic.FrostShield;
import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;
import no.garnera.ultimateskyblock.oath.Quarry;
import no.garnera.ultimateskyblock.run.FoodWatch;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.MobFarm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks into damage, death, totem checks, healing, ticking and immobility for every LivingEntity;
 * most hooks first narrow the check down to one kind of entity.
 */
@Mixin(LivingEntity.class)
public class LivingEntityMixin {

	/**
	 * A Blaze shielded by Void Alchemy takes no freezing damage.
	 */
	@Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$frostShield(ServerLevel level, DamageSource source, float damage,
	                                          CallbackInfoReturnable<Boolean> cir) {
		// Only freezing damage to a Blaze is checked. Setting false reports the hit as not taken
		// and skips all of vanilla's damage handling.
		if ((Object) this instanceof Blaze blaze
			&& source.is(DamageTypeTags.IS_FREEZING)
			&& VoidAlchemy.shieldedFromFrost(blaze, ((FrostShield) blaze).ultimateskyblock$turning())) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$sleepingTrader(CallbackInfoReturnable<Boolean> cir) {
		// An awake trader, and every other entity, keeps vanilla's answer.
		if ((Object) this instanceof WanderingTrader trader && trader.isSleeping()) {
			cir.setReturnValue(true);
		}
	}

	/**
	 * Runs just before vanilla resolves the responsible player, with the damage amount as first
	 * passed to hurtServer, not any value adjusted later in the method.
	 */
	@Inject(method = "hurtServer", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/world/entity/LivingEntity;resolvePlayerResponsibleForDamage(Lnet/minecraft/world/damagesource/DamageSource;)Lnet/minecraft/world/entity/player/Player;"))
	private void ultimateskyblock$killCredit(ServerLevel level, DamageSource source, float damage,
	                                         CallbackInfoReturnable<Boolean> cir) {
		KillCredit.hurt((LivingEntity) (Object) this, source, damage);
	}

	@WrapOperation(method = "checkTotemDeathProtection", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/world/damagesource/DamageSource;is(Lnet/minecraft/tags/TagKey;)Z"))
	private boolean ultimateskyblock$voidTotem(DamageSource source, TagKey<DamageType> tag, Operation<Boolean> original) {
		// Vanilla gives up on the totem when this tag test is true. When VoidTotem saves the
		// entity, the test reads false, so a totem can still be used against that damage.
		// Otherwise the original test runs unchanged.
		return !VoidTotem.saves((LivingEntity) (Object) this, source) && original.call(source, tag);
	}

	@Inject(method = "dropAllDeathLoot", at = @At("HEAD"))
	private void ultimateskyblock$beginKill(ServerLevel level, DamageSource source, CallbackInfo ci) {
		// Both calls happen before any loot exists; claim comes first.
		MobFarm.claim(level, (LivingEntity) (Object) this, source);
		Skills.beginKill((LivingEntity) (Object) this);
	}

	@Inject(method = "dropAllDeathLoot", at = @At("RETURN"))
	private void ultimateskyblock$endKill(ServerLevel level, DamageSource source, CallbackInfo ci) {
		// endKill closes the bracket opened by beginKill before routing and gathering look at the
		// dropped loot.
		Skills.endKill();
		Quarry.route(level, (LivingEntity) (Object) this);
		MobFarm.gather(level, (LivingEntity) (Object) this, source);
	}

	/**
	 * Runs before the totem check, so the ward saves the entity first.
	 */
	@Inject(method = "checkTotemDeathProtection", at = @At("HEAD"), cancellable = true)
	private void ultimateskyblock$ironWard(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
		// Setting true counts as saved and skips the totem search, so no totem item is used up.
		if (IronWard.save((LivingEntity) (Object) this, source)) {
			cir.setReturnValue(true);
		}
	}

	@Inject(method = "checkTotemDeathProtection", at = @At("RETURN"))
	private void ultimateskyblock$voidRescue(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
		// Rescue runs only when the check ended in a save, the entity is a server player, and
		// VoidTotem again accepts the same source as in the tag test.
		if (cir.getReturnValueZ() && (Object) this instanceof ServerPlayer player && VoidTotem.saves(player, source)) {
			VoidTotem.rescue(player);
		}
	}

	/**
	 * What a server player really gained, after vanilla's cap at full health, is counted.
	 */
	@WrapMethod(method = "heal")
	private void ultimateskyblock$healed(float amount, Operation<Void> original) {
		// Health is read before the call so the difference reflects vanilla's clamp. For example,
		// 18 health healed by 5 at a maximum of 20 records 2, and a heal at full health records 0.
		float before = ((LivingEntity) (Object) this).getHealth();
		original.call(amount);
		if ((Object) this instanceof ServerPlayer player) FoodWatch.healed(player, player.getHealth() - before);
	}

	// TAIL: the mob has moved this tick, so whether it hangs over the void is current.
	@Inject(method = "tick", at = @At("TAIL"))
	private void ultimateskyblock$voidKill(CallbackInfo ci) {
		// Only Mobs are checked; players and other living entities are skipped.
		if ((Object) this instanceof Mob mob) KillCredit.diesOfTheVoid(mob);
	}

}
