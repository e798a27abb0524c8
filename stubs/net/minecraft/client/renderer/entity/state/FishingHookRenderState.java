// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.FishingHookRenderState: the line's start, from the bobber.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class FishingHookRenderState extends EntityRenderState {
    public Vec3 lineOriginOffset = Vec3.ZERO;
}
