package no.garnera.ultimateskyblock.trader;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.home.HomeBenefits;
import no.garnera.ultimateskyblock.home.HomeRules;

/** What a homestead adds to a composed stall: a percentage discount
 *  on plain emerald lines, and an extra goods set when the home names
 *  one that exists. */
final class HomeEffects {

    private HomeEffects() {}

    static void apply(MinecraftServer server, ServerLevel level, WanderingTrader trader, Persona who, Stall stall) {
        int percent = HomeBenefits.discountPercent(server, who);
        // A percent of zero or less skips the loop entirely.
        for (int index = 0; percent > 0 && index < stall.offers.size(); index++) {
            MerchantOffer offer = stall.offers.get(index);
            // Line sources are keyed by offer index as a string, the same keys used by rares.
            String source = stall.lines.get(Integer.toString(index));
            // Bounties, rares, paying lines, non-emerald costs and
            // charter or note lines keep their price.
            if (stall.bounties.contains(index) || stall.rares.containsKey(Integer.toString(index))
                    || Wares.pays(offer)
                    || offer.getCostA().getItem() != Items.EMERALD
                    || (source != null && (source.startsWith("charter:") || source.equals("note")))) continue;
            // The offer is replaced only when rounding actually changes the price.
            int now = HomeRules.price(offer.getCostA().getCount(), percent);
            if (now != offer.getCostA().getCount()) {
                stall.offers.set(index, Trades.priced(offer, now));
            }
        }
        String goods = HomeBenefits.goodsGroup(server, who);
        // The goods set is added only if a trade set with that name is registered, so an unknown
        // name adds nothing rather than failing.
        if (goods != null && level.registryAccess().lookupOrThrow(Registries.TRADE_SET)
                .get(ResourceKey.create(Registries.TRADE_SET,
                        Identifier.fromNamespaceAndPath("ultimateskyblock", "wandering_trader/wilds/" + goods)))
                .isPresent()) {
            Pedlar.set(trader, level, "wilds/" + goods).forEach(stall::add);
        }
    }
}
