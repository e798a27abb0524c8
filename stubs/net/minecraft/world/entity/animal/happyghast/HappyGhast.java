// Stand-in for Minecraft's net.minecraft.world.entity.animal.happyghast.HappyGhast: an entity kind.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class HappyGhast extends Animal {
    public HappyGhast(EntityType<? extends HappyGhast> type, Level level) {
        super(type, level);
    }
}
