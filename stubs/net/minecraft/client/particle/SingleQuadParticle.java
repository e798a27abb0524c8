// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle: a particle drawn as one textured quad (drawing does nothing).
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    /**
     * The size is always 0.1 here, while Minecraft picks it at random between 0.1 and 0.2.
     */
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
        // This stub uses the current position, not one eased from xo by partialTick, and passes no
        // sprite, light or rotation, all of which Minecraft's quad takes.
        state.add(x, y, z, getQuadSize(partialTick), color);
    }

    /** How a provider makes its particle: the particle's constructor, given the sprite picked for it. */
    @FunctionalInterface
    protected interface Factory {
        SingleQuadParticle create(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                TextureAtlasSprite sprite);
    }

    /** Makes a particle of a simple type, drawn with a sprite picked at random from the set. */
    protected static class SpriteProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Factory factory;

        protected SpriteProvider(SpriteSet sprites, Factory factory) {
            this.sprites = sprites;
            this.factory = factory;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, RandomSource random) {
            return factory.create(level, x, y, z, xd, yd, zd, sprites.get(random));
        }
    }

    public enum Layer {
        OPAQUE, TRANSLUCENT
    }
}
