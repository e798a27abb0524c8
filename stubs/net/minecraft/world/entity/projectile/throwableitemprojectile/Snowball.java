// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: an entity kind.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class Snowball extends Projectile {
    /**
     * No hit handling of its own, while Minecraft's snowball deals 3 to blazes.
     */
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }
}
