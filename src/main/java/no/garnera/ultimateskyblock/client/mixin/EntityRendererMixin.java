package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ThrownTridentRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.client.boss.BossLookState;
import no.garnera.ultimateskyblock.client.boss.HarpoonRenderer;
import no.garnera.ultimateskyblock.client.fishing.ClientTugs;
import no.garnera.ultimateskyblock.client.trader.VisitorSkinState;
import no.garnera.ultimateskyblock.client.trader.VisitorSkins;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries what the mod's looks need from an entity onto its render state: the boss it is, a
 * visitor's skin and a thrown harpoon's skin. A bobber making a tug shows what the angler saw as
 * its name tag.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    /**
     * At TAIL, so vanilla has already filled the state and these values are added on top.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ultimateskyblock$looks(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        // Set on every extraction, since a render state can be reused for another entity.
        ((BossLookState) state).ultimateskyblock$setBoss(Bosses.of(entity).orElse(null));
        // Only states that carry a visitor skin get one. The custom name is passed even when the
        // entity has none.
        if (state instanceof VisitorSkinState skin) {
            skin.ultimateskyblock$setSkin(VisitorSkins.of(entity.getCustomName()));
        }
        if (entity instanceof ThrownTrident trident && state instanceof ThrownTridentRenderState thrown) {
            // Remembered against this render state, and read back by ThrownTridentRendererMixin
            // when the trident is drawn.
            HarpoonRenderer.remember(thrown, HarpoonRenderer.thrownTexture(trident));
        }
    }

    @Inject(method = "shouldShowName", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$showSight(Entity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
        // Forces the tag to show at any distance, and without a custom name. Every other entity
        // keeps vanilla's answer.
        if (entity instanceof FishingHook bobber && ClientTugs.sight(bobber) != null) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getNameTag", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$sight(Entity entity, CallbackInfoReturnable<Component> cir) {
        // Asks sight the same way as the check above, so the tag shown is exactly the text that
        // made it visible.
        Component sight = entity instanceof FishingHook bobber ? ClientTugs.sight(bobber) : null;
        if (sight != null) {
            cir.setReturnValue(sight);
        }
    }
}
