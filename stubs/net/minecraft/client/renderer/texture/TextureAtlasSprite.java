// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a named sprite's place on its atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite implements UvMapping {
    private final Identifier name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(Identifier name, float u0, float u1, float v0, float v1) {
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /**
     * Spans the full 0 to 1 range, while the game places each sprite from its position on the
     * atlas.
     */
    public TextureAtlasSprite(Identifier name) {
        this(name, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public Identifier name() { return name; }

    @Override
    public float getU(float bakedU) { return u0 + (u1 - u0) * bakedU; }

    @Override
    public float getV(float bakedV) { return v0 + (v1 - v0) * bakedV; }
}
