// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle: stroke and fill colours of a debug shape.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int argb, float width) { return new GizmoStyle(argb, width, 0); }
    public static GizmoStyle fill(int argb) { return new GizmoStyle(0, 0.0F, argb); }
    public static GizmoStyle strokeAndFill(int stroke, float width, int fill) { return new GizmoStyle(stroke, width, fill); }
}
