// Stand-in for Minecraft's net.minecraft.world.entity.animal.golem.CopperGolem: an entity kind.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class CopperGolem extends PathfinderMob {
    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }
}
