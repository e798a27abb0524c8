// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle: a particle drawn as one textured quad (drawing does nothing).
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    protected abstract Layer getLayer();

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        int color = ((int) (alpha * 255) << 24) | ((int) (rCol * 255) << 16) | ((int) (gCol * 255) << 8) | (int) (bCol * 255);
        state.add(x, y, z, getQuadSize(partialTick), color);
    }

    public enum Layer {
        OPAQUE, TRANSLUCENT
    }
}
