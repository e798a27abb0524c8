// Stand-in for Minecraft's net.minecraft.world.entity.decoration.HangingEntity: an entity hung on a block face.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HangingEntity extends Entity {
    private Direction direction = Direction.SOUTH;

    public HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public BlockPos getPos() {
        return blockPosition();
    }

    /**
     * Always true; Minecraft checks the supporting block and overlapping hanging entities.
     */
    public boolean survives() {
        return true;
    }
}
