package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.client.ClientGlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Uses {@link ClientGlow}'s colour for an entity's glow outline when it gives one; otherwise the team colour stands. */
@Mixin(Entity.class)
public class EntityOmenColourMixin {
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$glowColour(CallbackInfoReturnable<Integer> cir) {
        // A negative colour means no override, so the team colour from vanilla is returned.
        int colour = ClientGlow.colour((Entity) (Object) this);
        if (colour >= 0) {
            cir.setReturnValue(colour);
        }
    }
}
