// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: a villager's type, profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    private static final Holder<VillagerType> PLAINS = Holder.direct(new VillagerType("plains"));
    private static final Holder<VillagerProfession> NONE = Holder.direct(new VillagerProfession("none"));

    /**
     * Unlike the game, a level below 1 is kept, not raised to 1.
     */
    public VillagerData {
        if (type == null) type = PLAINS;
        if (profession == null) profession = NONE;
    }

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
