// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a pool of trades and how many to roll.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

public record TradeSet(HolderSet<VillagerTrade> trades, NumberProvider amount, boolean allowDuplicates) {
    /** A trade_set file: "trades" (trade ids, a list or a "#tag"), "amount" (a number) and "allow_duplicates". */
    public static final Codec<TradeSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.holderSet(Registries.VILLAGER_TRADE).fieldOf("trades").forGetter(TradeSet::trades),
            NumberProviders.CODEC.fieldOf("amount").forGetter(TradeSet::amount),
            Codec.BOOL.optionalFieldOf("allow_duplicates", false).forGetter(TradeSet::allowDuplicates))
            .apply(i, TradeSet::new));

    public int calculateNumberOfTrades(LootContext context) {
        return amount.getInt(context);
    }
}
