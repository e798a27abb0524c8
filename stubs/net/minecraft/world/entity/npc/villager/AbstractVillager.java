// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: a merchant mob; its offers are
// rolled (updateTrades) the first time they are asked for (while it has none), and a trade taken is counted and told (notifyTrade).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class AbstractVillager extends AgeableMob implements net.minecraft.world.item.trading.Merchant {
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    private MerchantOffers offers;
    private Player tradingPlayer;

    @Override
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            // Off the server the offers stay empty here, where the game's merchant throws when
            // asked for them on a client.
            if (level() instanceof net.minecraft.server.level.ServerLevel server) updateTrades(server);
        }
        return offers;
    }

    /** A trade was taken: the offer is used once more and the merchant's thanks are heard. */
    @Override
    public void notifyTrade(net.minecraft.world.item.trading.MerchantOffer offer) {
        // Unlike the game's merchant, no trade experience is rewarded and no trade advancement is
        // triggered here.
        offer.increaseUses();
        playSound(getNotifyTradeSound(), 1.0F, 1.0F);
    }

    /** The payment changed: a yes when it now buys something, else a no. */
    @Override
    public void notifyTradeUpdated(net.minecraft.world.item.ItemStack stack) {
        if (!level().isClientSide()) playSound(getTradeUpdatedSound(!stack.isEmpty()), 1.0F, 1.0F);
    }

    protected net.minecraft.sounds.SoundEvent getNotifyTradeSound() {
        return null;
    }

    protected net.minecraft.sounds.SoundEvent getTradeUpdatedSound(boolean yes) {
        return null;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    @Override
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    @Override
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

    /** Rolls the villager's own trades; the stand-in's villagers have no vanilla trade sets to roll. */
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {
    }

    /** Adds the offers of a trade set from the trade_set registry: its amount of its trades, drawn at random. */
    protected void addOffersFromTradeSet(net.minecraft.server.level.ServerLevel level, MerchantOffers offers,
            net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> key) {
        level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.TRADE_SET).get(key).ifPresent(set -> {
            net.minecraft.world.level.storage.loot.LootContext context = new net.minecraft.world.level.storage.loot.LootContext.Builder(
                    new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.VILLAGER_TRADE))
                    .create(java.util.Optional.empty());
            java.util.List<net.minecraft.core.Holder<net.minecraft.world.item.trading.VillagerTrade>> pool =
                    new java.util.ArrayList<>(set.value().trades().contents());
            for (int n = set.value().calculateNumberOfTrades(context); n > 0 && !pool.isEmpty(); n--) {
                int pick = context.getRandom().nextInt(pool.size());
                var trade = set.value().allowDuplicates() ? pool.get(pick) : pool.remove(pick);
                net.minecraft.world.item.trading.MerchantOffer offer = trade.value().getOffer(context);
                if (offer != null) offers.add(offer);
            }
        });
    }
}
