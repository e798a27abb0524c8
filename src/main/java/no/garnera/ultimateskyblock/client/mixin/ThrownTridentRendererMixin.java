/*
 * Swaps the texture a thrown trident is drawn with for the harpoon skin that HarpoonRenderer
 * remembered on the render state during extraction.
 */
package no.garnera.ultimateskyblock.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.client.renderer.entity.state.ThrownTridentRenderState;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.boss.HarpoonRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A thrown harpoon is drawn in its grade's skin (kept by {@link HarpoonRenderer}) instead of the trident's. */
@Mixin(ThrownTridentRenderer.class)
public abstract class ThrownTridentRendererMixin {
    /**
     * Only the read of the model's TEXTURE constant inside submit is wrapped, so the model itself
     * is unchanged.
     */
    @ModifyExpressionValue(method = "submit", at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/model/object/projectile/TridentModel;TEXTURE:Lnet/minecraft/resources/Identifier;"))
    private Identifier ultimateskyblock$harpoon(Identifier texture, @Local(argsOnly = true) ThrownTridentRenderState state) {
        Identifier harpoon = HarpoonRenderer.remembered(state);
        // When nothing is remembered for this state, the vanilla texture is kept.
        return harpoon != null ? harpoon : texture;
    }
}
