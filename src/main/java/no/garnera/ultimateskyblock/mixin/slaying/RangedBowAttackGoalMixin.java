package no.garnera.ultimateskyblock.mixin.slaying;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** The draw tell: a skeleton that has drawn its bow for {@code tellBowTicks} opens a tell until the full draw. */
@Mixin(RangedBowAttackGoal.class)
public abstract class RangedBowAttackGoalMixin {

    /** Ticks of use at which the bow is fully drawn. */
    private static final int FULL_DRAW = 20;

    /**
     * Shadowed so the interrupt can stop the draw and delay the next shot.
     */
    @Shadow @Final private Monster mob;

    @Shadow private int attackTime;
    @Shadow private int attackIntervalMin;

    @ModifyExpressionValue(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Monster;getTicksUsingItem()I"))
    private int ultimateskyblock$tell(int pullTime) {
        // Exact equality opens the tell once per draw; with tellBowTicks 12 it lasts FULL_DRAW -
        // 12 = 8 ticks, and values of 20 or more never open one.
        if (mob instanceof AbstractSkeleton
                && pullTime == SkyblockConfig.get().tellBowTicks && pullTime < FULL_DRAW) {
            Tells.open(mob, TellPayload.Kind.DRAW, FULL_DRAW - pullTime, () -> {
                mob.stopUsingItem();
                // Interrupted: wait the minimum interval before the next shot.
                attackTime = attackIntervalMin;
            });
        }
        // The draw time passes through unchanged, so vanilla's firing logic still decides the
        // shot.
        return pullTime;
    }
}
