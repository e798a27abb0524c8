// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: an entity kind.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class AbstractVillager extends AgeableMob {
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    private MerchantOffers offers;
    private Player tradingPlayer;

    public MerchantOffers getOffers() {
        if (offers == null) offers = new MerchantOffers();
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    public int getVillagerXp() {
        return 0;
    }

    public boolean showProgressBar() {
        return true;
    }
}
