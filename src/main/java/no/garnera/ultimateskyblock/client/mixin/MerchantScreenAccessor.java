/*
 * Mixin getter exposing MerchantScreen's private shopItem int to other code.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.gui.screens.inventory.MerchantScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the merchant screen's selected trade index. */
@Mixin(MerchantScreen.class)
public interface MerchantScreenAccessor {
    @Accessor("shopItem")
    int ultimateskyblock$shopItem();
}
