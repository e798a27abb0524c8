// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.QuadParticleRenderState: collects particle quads (drawn by nobody).
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
    private int quads;

    public void add(double x, double y, double z, float size, int color) {
        // Only counts the quad, unlike Minecraft, which keeps it to draw.
        quads++;
    }

    public int quadCount() { return quads; }
}
