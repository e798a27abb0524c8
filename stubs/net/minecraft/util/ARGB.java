// Stand-in for Minecraft's net.minecraft.util.ARGB: packed 0xAARRGGBB colours.
package net.minecraft.util;

import org.joml.Vector3f;

public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF); }
    public static int color(int r, int g, int b) { return color(255, r, g, b); }
    public static int color(int alpha, int rgb) { return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF); }
    public static int as8BitChannel(float v) { return Mth.floor(Mth.clamp(v, 0.0F, 1.0F) * 255.0F); }
    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(as8BitChannel(a), as8BitChannel(r), as8BitChannel(g), as8BitChannel(b));
    }
    public static int opaque(int c) { return c | 0xFF000000; }
    public static int white(float alpha) { return color(as8BitChannel(alpha), 255, 255, 255); }
    public static int srgbLerp(float t, int a, int b) {
        return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)), Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b)));
    }
    public static Vector3f srgbLerp(float t, org.joml.Vector3fc a, org.joml.Vector3fc b) {
        return new Vector3f(Mth.lerp(t, a.x(), b.x()), Mth.lerp(t, a.y(), b.y()), Mth.lerp(t, a.z(), b.z()));
    }

    public static org.joml.Vector4f srgbLerp(float t, org.joml.Vector4fc a, org.joml.Vector4fc b) {
        return new org.joml.Vector4f(Mth.lerp(t, a.x(), b.x()), Mth.lerp(t, a.y(), b.y()), Mth.lerp(t, a.z(), b.z()), Mth.lerp(t, a.w(), b.w()));
    }

    public static Vector3f vector3fFromRGB24(int rgb) {
        return new Vector3f(red(rgb) / 255.0F, green(rgb) / 255.0F, blue(rgb) / 255.0F);
    }
}
