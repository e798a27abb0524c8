// Stand-in for Minecraft's net.minecraft.world.entity.animal.golem.CopperGolem: a golem that carries items between
// containers (TransportItemsBetweenContainers) each tick.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.level.Level;

public class CopperGolem extends PathfinderMob {
    private final TransportItemsBetweenContainers transport = new TransportItemsBetweenContainers();

    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        transport.tick(level, this);
    }
}
