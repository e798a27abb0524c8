// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Vindicator: an entity kind.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/**
 * Lacks the game's vindicator goals.
 */
public class Vindicator extends Raider {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }
}
