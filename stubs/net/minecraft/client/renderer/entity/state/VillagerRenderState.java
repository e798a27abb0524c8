// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.VillagerRenderState.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends LivingEntityRenderState {
    /**
     * Never filled here.
     */
    public boolean isUnhappy;
}
