// Stand-in for Minecraft's net.minecraft.world.item.trading.VillagerTrade: a data-driven trade that rolls an offer.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.storage.loot.LootContext;
import org.jspecify.annotations.Nullable;

public record VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemStackTemplate gives, int maxUses,
        int xp, float priceMultiplier) {
    public @Nullable MerchantOffer getOffer(LootContext context) {
        return new MerchantOffer(wants, additionalWants, gives.create(), 0, maxUses, xp, priceMultiplier);
    }
}
