// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: an entity kind.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Shulker extends PathfinderMob implements Enemy {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }
}
