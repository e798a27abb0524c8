// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enderman: an entity kind.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Enderman extends Monster {
    public Enderman(EntityType<? extends Enderman> type, Level level) {
        super(type, level);
    }

    /** Moves the enderman to the given place; true when it moved. */
    public boolean teleport(double x, double y, double z) {
        teleportTo(x, y, z);
        return true;
    }
}
