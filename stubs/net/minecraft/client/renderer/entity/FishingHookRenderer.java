// Stand-in for Minecraft's net.minecraft.client.renderer.entity.FishingHookRenderer: the bobber and its line, which
// starts at the angler's hand (measured from the bobber).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

public class FishingHookRenderer extends EntityRenderer<FishingHook, FishingHookRenderState> {
    public FishingHookRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public FishingHookRenderState createRenderState() {
        return new FishingHookRenderState();
    }

    @Override
    public void extractRenderState(FishingHook bobber, FishingHookRenderState state, float partialTick) {
        super.extractRenderState(bobber, state, partialTick);
        // A fixed offset from the eyes here; the game finds the rod hand's position.
        Player angler = bobber.getPlayerOwner();
        // The hand sits a little below the eyes.
        state.lineOriginOffset = angler == null ? Vec3.ZERO
                : angler.getEyePosition(partialTick).add(0.0, -0.35, 0.0).subtract(bobber.getX(), bobber.getY(), bobber.getZ());
    }
}
