/*
 * Exposes two protected AbstractVillager methods so code elsewhere can fill an offer list from a
 * trade set, or make a villager rebuild its trades.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractVillager.class)
public interface AbstractVillagerInvoker {
    /**
     * Appends the given trade set's offers to the supplied list; cast a villager to this interface
     * to call it.
     */
    @Invoker("addOffersFromTradeSet")
    void ultimateskyblock$addOffersFromTradeSet(ServerLevel level, MerchantOffers offers, ResourceKey<TradeSet> tradeSet);

    @Invoker("updateTrades")
    void ultimateskyblock$updateTrades(ServerLevel level);
}
