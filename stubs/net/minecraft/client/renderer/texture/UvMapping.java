// Stand-in for Minecraft's net.minecraft.client.renderer.texture.UvMapping: maps baked texture coordinates.
package net.minecraft.client.renderer.texture;

public interface UvMapping {
    float getU(float bakedU);

    float getV(float bakedV);
}
