// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton: an entity kind.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class AbstractSkeleton extends Monster {
    public AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }
}
