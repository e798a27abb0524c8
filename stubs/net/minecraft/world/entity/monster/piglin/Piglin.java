// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.Piglin: an entity kind.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Lacks the game's brain and bartering.
 */
public class Piglin extends Monster {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }
}
