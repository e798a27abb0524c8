// Stand-in for Minecraft's net.minecraft.world.entity.monster.ElderGuardian: an entity kind.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds nothing; the real one inflicts mining fatigue.
 */
public class ElderGuardian extends Guardian {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
    }
}
