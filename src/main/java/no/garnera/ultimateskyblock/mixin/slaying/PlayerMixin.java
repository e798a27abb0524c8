package no.garnera.ultimateskyblock.mixin.slaying;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.skill.perks.MiningBuild;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.SoulJars;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Player hooks: slaying perks run after an attack, soul jars can
 * pay part of an enchanting cost, and steady hands mine off the ground at full speed.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {

    @Inject(method = "attack", at = @At("RETURN"))
    private void ultimateskyblock$afterAttack(Entity target, CallbackInfo ci) {
        // Runs at every return of attack, so the perks follow each attack call.
        SlayingPerks.afterAttack((Player) (Object) this, target);
    }

    // Levels paid from soul jars are not taken from the player.
    @ModifyVariable(method = "onEnchantmentPerformed", at = @At("HEAD"), argsOnly = true)
    private int ultimateskyblock$soulJar(int levels) {
        // Whatever SoulJars.pay covers is subtracted; paying 3 of 5 levels leaves 2 charged to the
        // player.
        return levels - SoulJars.pay((Player) (Object) this, levels, SoulJars.Use.ENCHANT);
    }

    // Vanilla slows breaking while off the ground; steady hands count as standing, on both sides.
    @ModifyExpressionValue(method = "getDestroySpeed",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;onGround()Z"))
    private boolean ultimateskyblock$steady(boolean onGround) {
        return onGround || MiningBuild.steady((Player) (Object) this);
    }
}
