// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: an entity kind.
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }
}
