// Stand-in for Minecraft's net.minecraft.world.entity.monster.Guardian: an entity kind.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Inherits Monster's melee goal here; Minecraft's guardian attacks with a beam.
 */
public class Guardian extends Monster {
    public Guardian(EntityType<? extends Guardian> type, Level level) {
        super(type, level);
    }
}
