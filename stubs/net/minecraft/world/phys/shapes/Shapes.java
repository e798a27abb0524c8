// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: makes and joins shapes (lists of boxes).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Gives empty even when a min exceeds its max, where Minecraft's throws.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) return EMPTY;
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) all.addAll(s.toAabbs());
        // Concatenates the boxes without merging them, unlike Minecraft's join.
        return new VoxelShape(all);
    }
}
