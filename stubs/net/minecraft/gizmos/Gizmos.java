// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos: debug shapes drawn in the world (drawing does nothing here).
package net.minecraft.gizmos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class Gizmos {
    private Gizmos() {}

    public static void cuboid(AABB box, GizmoStyle style) {}

    public static void cuboid(BlockPos pos, GizmoStyle style) {}

    public static void billboardTextOverBlock(String text, BlockPos pos, int line, int color, float scale) {}
}
