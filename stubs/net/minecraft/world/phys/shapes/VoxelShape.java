// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a shape made of boxes in block-local units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        // Returns the boxes as stored, overlaps included, where Minecraft's rebuilds merged boxes
        // from its grid.
        return boxes;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, switch (axis) { case X -> b.minX; case Y -> b.minY; case Z -> b.minZ; });
        return m;
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; });
        return m;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.getFirst();
        for (AABB b : boxes) all = all.minmax(b);
        return all;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
