// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    /**
     * Extraction here never fills this.
     */
    public float scale = 1.0F;
    public boolean isBaby;
    public int deathTime;
}
