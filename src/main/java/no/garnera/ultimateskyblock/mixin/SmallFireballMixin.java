package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.phys.EntityHitResult;

import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A returned lesser fireball burns a fire-immune target with thrown damage instead of fire. */
@Mixin(SmallFireball.class)
public class SmallFireballMixin {

    // The vanilla fire damage would do nothing to a fire-immune target, so it is skipped.
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$returned(EntityHitResult hit, CallbackInfo ci) {
        // A true answer means the hit was handled, and all of vanilla's onHitEntity is skipped. On
        // false the vanilla hit runs unchanged.
        if (SlayingPerks.returnedHit((SmallFireball) (Object) this, hit.getEntity())) {
            ci.cancel();
        }
    }
}
