// Stand-in for Minecraft's net.minecraft.client.particle.FlameParticle: a vanilla particle (drawing does nothing).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class FlameParticle extends SingleQuadParticle {
    protected FlameParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd, sprite);
    }

    @Override
    protected Layer getLayer() {
        // Minecraft draws flame in the opaque layer, not in the translucent one given here.
        return Layer.TRANSLUCENT;
    }

    public static class Provider extends SpriteProvider {
        public Provider(SpriteSet sprites) {
            super(sprites, FlameParticle::new);
        }
    }
}
