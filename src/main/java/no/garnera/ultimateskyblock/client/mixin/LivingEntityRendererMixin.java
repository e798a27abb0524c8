package no.garnera.ultimateskyblock.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.boss.BossLookState;
import no.garnera.ultimateskyblock.client.boss.BossLooks;
import no.garnera.ultimateskyblock.client.trader.VisitorSkinState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Draws a boss in its own skin, and a visitor in theirs, in place of the mob's texture. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    /**
     * Only the texture lookup's result changes. Vanilla still builds the render type around
     * whichever texture comes back.
     */
    @ModifyExpressionValue(method = "getRenderType", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)Lnet/minecraft/resources/Identifier;"))
    private Identifier ultimateskyblock$skin(Identifier texture, @Local(argsOnly = true) LivingEntityRenderState state) {
        // The states carry what EntityRendererMixin set; a boss whose look has no skin keeps the
        // mob's own.
        String boss = ((BossLookState) state).ultimateskyblock$boss();
        @Nullable Identifier skin = boss == null ? null : BossLooks.skin(boss);
        // A boss skin wins over a visitor skin. The visitor's is asked for only when there is no
        // boss skin.
        if (skin == null && state instanceof VisitorSkinState visitor) {
            skin = visitor.ultimateskyblock$skin();
        }
        // With neither skin, the mob's own texture is kept.
        return skin != null ? skin : texture;
    }
}
