// Stand-in for Minecraft's net.minecraft.world.item.trading.Merchant: what trades with a player through a merchant
// menu: its offers, the player trading, and what it is told when a trade is taken or the payment changes.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void setTradingPlayer(Player player);

    Player getTradingPlayer();

    MerchantOffers getOffers();

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    boolean showProgressBar();

    /** Opens a merchant menu on these offers for the player and sends them the offers. */
    default void openTradingScreen(Player player, Component title, int level) {
        Merchant merchant = this;
        OptionalInt id = player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return title;
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player p) {
                return new MerchantMenu(containerId, inventory, merchant);
            }
        });
        if (id.isPresent() && player instanceof ServerPlayer server && !getOffers().isEmpty()) {
            // Always sends false for restocking, where the game passes the merchant's
            // canRestock().
            server.sendMerchantOffers(id.getAsInt(), getOffers(), level, getVillagerXp(), showProgressBar(), false);
        }
    }
}
