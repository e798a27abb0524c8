package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.fishing.ClientTugs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves a bobber in its tug's shape ({@link ClientTugs#offset}) while its line stays at the rod. */
@Mixin(FishingHookRenderer.class)
public abstract class FishingHookRendererMixin {
    /**
     * At TAIL, so the offset adds to the position vanilla has just set.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ultimateskyblock$tug(FishingHook bobber, FishingHookRenderState state, float partialTick, CallbackInfo ci) {
        // A zero offset leaves both the bobber and its line where vanilla put them.
        Vec3 offset = ClientTugs.offset(bobber, partialTick);
        state.x += offset.x;
        state.y += offset.y;
        state.z += offset.z;
        // The line starts at the rod, measured from the bobber, so it takes the opposite offset.
        state.lineOriginOffset = state.lineOriginOffset.subtract(offset);
    }
}
