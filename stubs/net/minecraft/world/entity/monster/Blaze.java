// Stand-in for Minecraft's net.minecraft.world.entity.monster.Blaze: an entity kind.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }
}
