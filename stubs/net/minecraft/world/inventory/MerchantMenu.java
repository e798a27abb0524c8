// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: the trading menu and its offers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends PlainMenu {
    private MerchantOffers offers = new MerchantOffers();
    private int traderLevel;
    private boolean showProgressBar;

    public MerchantMenu(int containerId, Inventory inventory) {
        super(MenuType.MERCHANT, containerId);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    public int getTraderLevel() { return traderLevel; }
    public void setMerchantLevel(int level) { this.traderLevel = level; }
    public boolean showProgressBar() { return showProgressBar; }
    public void setShowProgressBar(boolean show) { this.showProgressBar = show; }
}
