// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: overlay coordinates.
package net.minecraft.client.renderer.texture;

/**
 * Holds only the coordinate packing, while the game's OverlayTexture also builds a texture.
 */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {}

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
