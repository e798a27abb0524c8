// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.PiglinBrute: an entity kind.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Lacks the game's piglin brute brain.
 */
public class PiglinBrute extends Monster {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) {
        super(type, level);
    }
}
