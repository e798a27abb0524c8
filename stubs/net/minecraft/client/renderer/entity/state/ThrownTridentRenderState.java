// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.ThrownTridentRenderState.
package net.minecraft.client.renderer.entity.state;

public class ThrownTridentRenderState extends EntityRenderState {
    public float yRot;
    public float xRot;
    /**
     * Never set by this extraction.
     */
    public boolean isFoil;
}
