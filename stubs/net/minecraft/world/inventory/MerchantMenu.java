// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: the trading menu and its offers (on the server,
// with its merchant's payment and result slots).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends PlainMenu {
    private MerchantOffers offers = new MerchantOffers();
    private int traderLevel;
    private boolean showProgressBar;

    public MerchantMenu(int containerId, Inventory inventory) {
        super(MenuType.MERCHANT, containerId);
    }

    private net.minecraft.world.item.trading.Merchant trader;
    private MerchantContainer tradeContainer;

    /**
     * The server's menu on a merchant: two payment slots (0, 1), the result (2) and the player's 36 slots; its
     * offers are the merchant's. Closed, the payment goes back to the player and the merchant stops trading.
     */
    public MerchantMenu(int containerId, Inventory inventory, net.minecraft.world.item.trading.Merchant trader) {
        this(containerId, inventory);
        this.trader = trader;
        this.offers = trader.getOffers();
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
        addInventorySlots(inventory, 84);
    }

    /** The client picked an offer: it becomes the hint and its costs move from the player's slots to the payment. */
    public void setSelectionHint(int index) {
        if (tradeContainer != null) tradeContainer.setSelectionHint(index);
    }

    public void tryMoveItems(int index) {
        if (tradeContainer == null || index < 0 || index >= offers.size()) return;
        tradeContainer.setSelectionHint(index);
        for (int i = 0; i < 2; i++) {
            ItemStack back = tradeContainer.removeItemNoUpdate(i);
            if (!back.isEmpty()) moveItemStackTo(back, 3, slots.size(), true);
        }
        net.minecraft.world.item.trading.MerchantOffer offer = offers.get(index);
        fill(0, offer.getCostA());
        fill(1, offer.getCostB());
        tradeContainer.updateSellItem();
    }

    /** Fills the payment slot with as much of the cost's item as the player's slots hold, up to a stack. */
    private void fill(int paymentSlot, ItemStack cost) {
        if (cost.isEmpty()) return;
        for (int i = 3; i < slots.size(); i++) {
            ItemStack here = slots.get(i).getItem();
            ItemStack pay = tradeContainer.getItem(paymentSlot);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, cost) && (pay.isEmpty() || ItemStack.isSameItemSameComponents(pay, here))) {
                int move = Math.min(here.getCount(), here.getMaxStackSize() - pay.getCount());
                if (pay.isEmpty()) tradeContainer.setItem(paymentSlot, here.split(move));
                else {
                    pay.grow(move);
                    here.shrink(move);
                }
                slots.get(i).setChanged();
            }
        }
    }

    /** Shift-click: the result goes to the player's slots (a trade taken); payment and player's slots trade places. */
    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        if (tradeContainer == null) return ItemStack.EMPTY;
        if (index != 2) return quickMoveBetween(index, 3);
        Slot result = slots.get(2);
        ItemStack stack = result.getItem();
        ItemStack before = stack.copy();
        if (stack.isEmpty() || !moveItemStackTo(stack, 3, slots.size(), true)) return ItemStack.EMPTY;
        // Minecraft also plays the trade sound here; this stub does not.
        result.onTake(player, before);
        return before;
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        if (trader == null) return;
        trader.setTradingPlayer(null);
        // Minecraft drops the payment when the player is dead or disconnected; this stub always
        // puts it back in the inventory.
        for (int i = 0; i < 2; i++) {
            ItemStack back = tradeContainer.removeItemNoUpdate(i);
            if (!back.isEmpty()) player.getInventory().placeItemBackInInventory(back);
        }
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
