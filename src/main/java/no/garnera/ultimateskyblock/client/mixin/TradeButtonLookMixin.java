/*
 * Hooks the default button sprite draw at its head. It acts only for merchant trade offer buttons
 * while LedgerTradeScreen is the open screen. It then draws a Ledger plate across the button's
 * bounds and cancels the vanilla sprite. Other buttons and screens fall through unchanged.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.ledger.LedgerSprites;
import no.garnera.ultimateskyblock.client.ledger.LedgerTradeScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a trade offer button with the Ledger plate sprites instead of the vanilla button sprite
 * while the Ledger trade screen is open.
 */
@Mixin(AbstractButton.class)
public abstract class TradeButtonLookMixin {
    @Inject(method = "extractDefaultSprite", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$ledgerPlate(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // The offer button is matched by its runtime class name suffix rather than by type, so any
        // other AbstractButton subclass is skipped.
        if (!(Minecraft.getInstance().gui.screen() instanceof LedgerTradeScreen)
                || !getClass().getName().endsWith("MerchantScreen$TradeOfferButton")) {
            return;
        }
        AbstractWidget self = (AbstractWidget) (Object) this;
        // Inactive takes precedence over hover, so a disabled button shows PLATE_OFF even under
        // the cursor.
        Identifier plate = !self.active ? LedgerSprites.PLATE_OFF
                : self.isHoveredOrFocused() ? LedgerSprites.PLATE_HOVER
                : LedgerSprites.PLATE;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, plate, self.getX(), self.getY(), self.getWidth(), self.getHeight());
        // Cancelling skips the vanilla sprite so only the plate shows.
        ci.cancel();
    }
}
