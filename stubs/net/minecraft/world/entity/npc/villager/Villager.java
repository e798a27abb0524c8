// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: an entity kind.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    private VillagerData villagerData = new VillagerData(null, null, 1);
    private int villagerXp;

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }

    /** A villager's trades for its level; the stand-in's villagers have no vanilla trade sets to roll. */
    @Override
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {
    }

    @Override
    public boolean showProgressBar() {
        return true;
    }
}
