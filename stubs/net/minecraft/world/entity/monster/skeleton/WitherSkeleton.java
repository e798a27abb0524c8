// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.WitherSkeleton: an entity kind.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Gets no stone sword, unlike the game.
 */
public class WitherSkeleton extends AbstractSkeleton {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }
}
