// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a pool of trades and how many to roll.
package net.minecraft.world.item.trading;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootContext;

public record TradeSet(List<Holder<VillagerTrade>> trades, int amount) {
    public int calculateNumberOfTrades(LootContext context) {
        return amount;
    }
}
