/*
 * Hooks LivingEntity's damage, immobility, shield-wear, death-loot and experience paths. At the
 * head of hurtServer, three handlers each take the incoming damage and return a replacement, and
 * Tricks is also told of the hit. isImmobile can be forced true while Tells reports a stagger. On
 * death, a hollow elite drops neither loot nor experience. A horn-called mob loses its player-kill
 * flag, and its loot is dropped inside a LoopGuard tainting span. The experience award can be
 * absorbed instead of spawned as orbs.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.bestiary.Ranks;
import no.garnera.ultimateskyblock.bestiary.Tricks;
import no.garnera.ultimateskyblock.skill.perks.BossFight;
import no.garnera.ultimateskyblock.skill.perks.SoulJars;
import no.garnera.ultimateskyblock.skill.perks.Tells;
import no.garnera.ultimateskyblock.skill.perks.WarHorn;
import no.garnera.ultimateskyblock.tally.LoopGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <p>Incoming damage passes through {@link Tells}, {@link BossFight} and
 * {@link Ranks}; death loot and experience are held back for hollow elites,
 * tainted for horn-called mobs, and experience may be absorbed by soul jars.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float ultimateskyblock$break(float damage, @Local(argsOnly = true) DamageSource source) {
        // The cast through Object is needed because the mixin class is not a LivingEntity subtype
        // at compile time; at run time this is the target entity.
        return Tells.damage((LivingEntity) (Object) this, source, damage);
    }

    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float ultimateskyblock$bossbreaker(float damage, @Local(argsOnly = true) DamageSource source) {
        return BossFight.damage((LivingEntity) (Object) this, source, damage);
    }

    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float ultimateskyblock$ranks(float damage, @Local(argsOnly = true) DamageSource source) {
        Tricks.hurt((LivingEntity) (Object) this, source);
        // Tricks sees the hit before Ranks scales it, but its result is discarded, so it cannot
        // change the damage here.
        return Ranks.damage((LivingEntity) (Object) this, source, damage);
    }

    @Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$stagger(CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer is forced; when not staggered, vanilla's own immobility check runs
        // unchanged.
        if (Tells.staggered((LivingEntity) (Object) this)) cir.setReturnValue(true);
    }

    // The shield takes no wear when Tricks handles the blocked hit.
    @WrapOperation(method = "applyItemBlocking",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/component/BlocksAttacks;hurtBlockingItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/InteractionHand;F)V"))
    private void ultimateskyblock$arrowCatch(BlocksAttacks blocks, net.minecraft.world.level.Level level,
                                             ItemStack shield, LivingEntity holder, InteractionHand hand,
                                             float amount, Operation<Void> original,
                                             @Local(argsOnly = true) DamageSource source) {
        // When Tricks.shield returns false, the vanilla wear call runs with the same arguments, so
        // normal blocking is untouched.
        if (!Tricks.shield(holder, source)) original.call(blocks, level, shield, holder, hand, amount);
    }

    // A horn-called mob's death does not count as a player kill for loot.
    @ModifyVariable(method = "dropAllDeathLoot",
            at = @At(value = "STORE"), ordinal = 0)
    private boolean ultimateskyblock$hornLoot(boolean playerKilled) {
        // ordinal 0 picks the first boolean local stored in dropAllDeathLoot. Example: a player
        // kill (true) of a horn-called mob gives true && !true = false. A kill that vanilla did
        // not count stays false.
        return playerKilled && !WarHorn.called((LivingEntity) (Object) this);
    }

    @Inject(method = {"dropAllDeathLoot", "dropExperience"},
            at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$hollow(CallbackInfo ci) {
        // Cancelling at the head skips the whole method, so a hollow elite produces neither loot
        // nor experience.
        if (Elites.hollow((LivingEntity) (Object) this)) ci.cancel();
    }

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"))
    private void ultimateskyblock$hornDropsBegin(ServerLevel level, DamageSource source, CallbackInfo ci) {
        // Drops spawned between this and the matching taintingEnd are tainted; both hooks test the
        // same WarHorn.called condition so that begin and end stay paired.
        if (WarHorn.called((LivingEntity) (Object) this)) LoopGuard.taintingBegin();
    }

    @Inject(method = "dropAllDeathLoot", at = @At("RETURN"))
    private void ultimateskyblock$hornDropsEnd(ServerLevel level, DamageSource source, CallbackInfo ci) {
        if (WarHorn.called((LivingEntity) (Object) this)) LoopGuard.taintingEnd();
    }

    @WrapOperation(method = "dropExperience",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ExperienceOrb;award(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;I)V"))
    private void ultimateskyblock$soulJar(ServerLevel level, Vec3 pos, int amount,
                                          Operation<Void> original) {
        // absorb receives the full experience amount; a true result means the jars took it, and no
        // orbs are spawned.
        if (!SoulJars.absorb((LivingEntity) (Object) this, amount)) {
            original.call(level, pos, amount);
        }
    }
}
