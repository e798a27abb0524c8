// Stand-in for Minecraft's net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader: an entity kind.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    private int despawnDelay;
    private BlockPos wanderTarget;

    public int getDespawnDelay() {
        return despawnDelay;
    }

    public void setDespawnDelay(int ticks) {
        this.despawnDelay = ticks;
    }

    public BlockPos getWanderTarget() {
        return wanderTarget;
    }

    public void setWanderTarget(BlockPos target) {
        this.wanderTarget = target;
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (despawnDelay > 0 && !isTrading() && --despawnDelay == 0) discard();
    }
}
