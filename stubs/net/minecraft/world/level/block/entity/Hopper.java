// Stand-in for Minecraft's net.minecraft.world.level.block.entity.Hopper: a container that moves items, with its position.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public interface Hopper extends Container {
    double getLevelX();

    double getLevelY();

    double getLevelZ();

    boolean isGridAligned();

    /** The box (in block-local coordinates) items are pulled in from: the top of the hopper and the block above. */
    default net.minecraft.world.phys.AABB getSuckAabb() {
        return new net.minecraft.world.phys.AABB(0.0, 11.0 / 16.0, 0.0, 1.0, 2.0, 1.0);
    }
}
