// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: a merchant's list of offers.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    public MerchantOffers(Collection<MerchantOffer> offers) {
        super(offers);
    }

    /** The offer the two payment stacks pay for: the hinted one if they do, else the first in stock they do. */
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int hint) {
        if (hint >= 0 && hint < size()) {
            MerchantOffer offer = get(hint);
            return offer.satisfiedBy(a, b) ? offer : null;
        }
        for (MerchantOffer offer : this) if (offer.satisfiedBy(a, b)) return offer;
        return null;
    }
}
