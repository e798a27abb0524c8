// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantContainer: a merchant menu's two payment slots and its
// result slot; whenever the payment changes the result is the offer it pays for (the selected one first).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    private MerchantOffer activeOffer;
    private int selectionHint = -1;

    public MerchantContainer(Merchant merchant) {
        super(3);
        this.merchant = merchant;
    }

    private boolean updating;

    /** Any change of the slots sets the result again. */
    @Override
    public void setChanged() {
        if (!updating) updateSellItem();
    }

    public void updateSellItem() {
        updating = true;
        ItemStack a = getItem(0), b = getItem(1);
        if (a.isEmpty()) {
            a = b;
            b = ItemStack.EMPTY;
        }
        MerchantOffers offers = merchant.getOffers();
        MerchantOffer offer = a.isEmpty() ? null : offers.getRecipeFor(a, b, selectionHint);
        if (offer == null && !a.isEmpty()) offer = offers.getRecipeFor(b, a, selectionHint);
        if (offer != null && offer.isOutOfStock()) offer = null;
        activeOffer = offer;
        super.setItem(2, offer == null ? ItemStack.EMPTY : offer.assemble());
        updating = false;
        merchant.notifyTradeUpdated(getItem(2));
    }

    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int hint) {
        this.selectionHint = hint;
        updateSellItem();
    }
}
