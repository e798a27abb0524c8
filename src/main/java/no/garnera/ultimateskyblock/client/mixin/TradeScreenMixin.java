/*
 * Intercepts MenuScreens.create at its head. For merchant menus in a skyblock session with a local
 * player present, it builds a MerchantMenu from the given id and wraps it in LedgerTradeScreen. It
 * then installs the menu as the player's container and shows the screen, and cancels so the
 * vanilla merchant screen is never created.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;

import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.ledger.LedgerTradeScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a skyblock session, opens merchant menus in the Ledger trade screen instead of the vanilla
 * merchant screen.
 */
@Mixin(MenuScreens.class)
public abstract class TradeScreenMixin {
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static void ultimateskyblock$ledgerTrade(MenuType<?> type, Minecraft minecraft, int id, Component title, CallbackInfo ci) {
        if (type != MenuType.MERCHANT || minecraft.player == null || !ClientSession.skyblock()) {
            return;
        }
        MerchantMenu menu = MenuType.MERCHANT.create(id, minecraft.player.getInventory());
        LedgerTradeScreen screen = new LedgerTradeScreen(menu, minecraft.player.getInventory(), title);
        // Because the cancel below skips the vanilla create entirely, installing the menu and
        // switching screens must both happen here.
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(screen);
        ci.cancel();
    }
}
