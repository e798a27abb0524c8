// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The block-breaking overlay of a block being mined. */
    public record CrumblingOverlay(int progress) {}
}
