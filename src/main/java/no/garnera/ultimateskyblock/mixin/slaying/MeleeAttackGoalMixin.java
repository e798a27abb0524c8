/*
 * Adds a warning window to vanilla melee attacks. Just before MeleeAttackGoal.tick calls
 * checkAndPerformAttack, the goal's mob, target and shadowed cooldown are checked. If they pass, a
 * SWING tell is opened through Tells, with the remaining cooldown ticks as its length and
 * resetAttackCooldown as its interrupt.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.spider.Spider;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>The melee tell: once the attack cooldown is within
 * {@code tellMeleeTicks} and the target is in melee range, a monster
 * (not a spider or creeper) opens a swing tell whose interrupt resets
 * its attack cooldown.
 */
@Mixin(MeleeAttackGoal.class)
public abstract class MeleeAttackGoalMixin {

    @Shadow @Final protected PathfinderMob mob;
    @Shadow private int ticksUntilNextAttack;

    @Shadow protected abstract void resetAttackCooldown();

    @Inject(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/goal/MeleeAttackGoal;checkAndPerformAttack"
                            + "(Lnet/minecraft/world/entity/LivingEntity;)V"))
    private void ultimateskyblock$tell(CallbackInfo ci) {
        LivingEntity target = mob.getTarget();

        // The cooldown must be above zero and at most tellMeleeTicks. With tellMeleeTicks of 10,
        // the check passes on each tick the cooldown reads 10 down to 1, and each time it passes
        // the ticks left.
        if (SlayingPerks.monster(mob)
                && !(mob instanceof Spider) && !(mob instanceof Creeper)
                && target != null
                && ticksUntilNextAttack > 0
                && ticksUntilNextAttack <= SkyblockConfig.get().tellMeleeTicks
                && mob.isWithinMeleeAttackRange(target)) {

            // The interrupt restarts the vanilla cooldown, which delays the next swing rather than
            // stopping the goal.
            Tells.open(mob, TellPayload.Kind.SWING, ticksUntilNextAttack,
                    this::resetAttackCooldown);
        }
    }
}
