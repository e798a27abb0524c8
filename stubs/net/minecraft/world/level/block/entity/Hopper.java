// Stand-in for Minecraft's net.minecraft.world.level.block.entity.Hopper: a container that moves items, with its position.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public interface Hopper extends Container {
    double getLevelX();

    double getLevelY();

    double getLevelZ();

    boolean isGridAligned();
}
