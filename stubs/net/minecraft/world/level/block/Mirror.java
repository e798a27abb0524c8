// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: a flip across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that has the same effect on the direction as this flip. */
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        boolean flips = this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        return getRotation(direction) == Rotation.CLOCKWISE_180 ? direction.getOpposite() : direction;
    }
}
