// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.AbstractCubeMob: an entity kind.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class AbstractCubeMob extends Mob implements Enemy {
    public AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
        super(type, level);
    }

    private int size = 1;

    public int getSize() {
        return size;
    }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(size, 127));
        if (resetHealth) setHealth(getMaxHealth());
    }
}
