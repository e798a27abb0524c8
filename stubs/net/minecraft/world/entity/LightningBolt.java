// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: on its first tick it strikes every entity within
// three blocks (Entity.thunderHit), then it is gone after a few ticks.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // Lights no fire, unlike the game's bolt.
        if (tickCount == 1 && level() instanceof ServerLevel server) {
            AABB box = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (Entity e : server.getEntities(this, box, Entity::isAlive)) e.thunderHit(server, this);
        }
        if (--life < 0) discard();
    }
}
