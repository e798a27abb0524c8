// Stand-in for Minecraft's net.minecraft.world.entity.animal.golem.IronGolem: an entity kind.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }
}
