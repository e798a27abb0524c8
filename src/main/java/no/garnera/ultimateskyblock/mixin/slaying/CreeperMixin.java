/*
 * Adds two creeper hooks: elite creepers skip vanilla thunderHit, and the sound call in tick opens
 * a Tells swell tell whose callback resets the fuse through the shadowed fields.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Creeper;

import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Elite creepers are not charged by lightning, and the fuse sound opens a
 * swell tell lasting maxSwell ticks whose callback defuses the creeper.
 */
@Mixin(Creeper.class)
public abstract class CreeperMixin {
    @Shadow
    private int swell;
    @Shadow
    private int maxSwell;

    @Shadow
    public abstract void setSwellDir(int dir);

    @Inject(method = "thunderHit", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$uncharged(ServerLevel level, LightningBolt bolt, CallbackInfo ci) {
        // Cancelling at HEAD skips the entire vanilla thunderHit for elites, not only the
        // charging.
        if (Elites.isElite((Creeper) (Object) this)) ci.cancel();
    }

    /**
     * Runs immediately before each playSound call inside tick, so maxSwell is read at the moment
     * the sound plays.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/monster/Creeper;playSound(Lnet/minecraft/sounds/SoundEvent;FF)V"))
    private void ultimateskyblock$tell(CallbackInfo ci) {
        Tells.open((Creeper) (Object) this, TellPayload.Kind.SWELL, maxSwell, () -> {
            // Zeroing swell and setting the direction to -1 empties the fuse and stops the creeper
            // from swelling further.
            swell = 0;
            setSwellDir(-1);
        });
    }
}
