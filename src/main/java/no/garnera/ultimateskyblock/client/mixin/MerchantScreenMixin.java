/*
 * Draws extra trade markings on the vanilla merchant screen after it finishes its own contents.
 * Two injections run at the tail of extractContents. One walks the visible offer rows, asks
 * ClientVisitors for each row's kind and readiness, and draws a strip, a tick and, below the
 * panel, a legend that reflects the hovered row. The other badges the hot offer. Both map rows to
 * offers through the shadowed scrollOff and use the same 18-pixel start and 20-pixel row pitch.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;

import no.garnera.ultimateskyblock.client.ClientVisitors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks each visible offer button with its trade kind, ticks the ones ready to trade, draws a
 * legend of the kinds under the screen, and badges the hot offer when it is in view.
 */
@Mixin(MerchantScreen.class)
public abstract class MerchantScreenMixin {
    /**
     * Number of offer rows visible at once; bounds both the row loop and the hot offer's
     * visibility check.
     */
    private static final int ultimateskyblock$BUTTONS = 7;

    @Shadow
    private int scrollOff;

    @Inject(method = "extractContents", at = @At("TAIL"))
    private void ultimateskyblock$kinds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                        CallbackInfo ci) {
        MerchantScreen self = (MerchantScreen) (Object) this;
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) self;
        int id = self.getMenu().containerId;
        int left = acc.ultimateskyblock$leftPos();
        int top = acc.ultimateskyblock$topPos();
        int offers = self.getMenu().getOffers().size();
        char hovered = '\0';
        boolean hoveredReady = false;
        // Stops at seven rows or at the end of the offer list; with 3 offers and scrollOff 0, only
        // rows 0 to 2 run.
        for (int row = 0; row < ultimateskyblock$BUTTONS && row + scrollOff < offers; row++) {
            char kind = ClientVisitors.kind(id, row + scrollOff);
            // Rows start 18 pixels below the panel top and sit 20 apart, so row 2 is at top + 58.
            int y = top + 18 + row * 20;
            ClientVisitors.strip(graphics, kind, left + 5, y);
            boolean ready = kind != '\0' && ClientVisitors.ready(self.getMenu(), self.getMenu().getOffers().get(row + scrollOff));
            if (ready) {
                ClientVisitors.tick(graphics, Minecraft.getInstance().font, left + 5, y);
            }
            // Hit test over the 88-pixel-wide row; if no row is hovered, the legend gets the zero
            // char and false.
            if (mouseX >= left + 5 && mouseX < left + 5 + 88 && mouseY >= y && mouseY < y + 20) {
                hovered = kind;
                hoveredReady = ready;
            }
        }
        ClientVisitors.legend(graphics, Minecraft.getInstance().font, id, self.width / 2, top + 166 + 4, Math.min(self.width - 12, 320), hovered, hoveredReady);
    }

    @Inject(method = "extractContents", at = @At("TAIL"))
    private void ultimateskyblock$hot(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                      CallbackInfo ci) {
        MerchantScreen self = (MerchantScreen) (Object) this;
        int hot = ClientVisitors.hot(self.getMenu().containerId);
        // Badges only when the hot index is inside the visible window and the offer list. With
        // scrollOff 2, only offers 2 to 8 qualify.
        if (hot < scrollOff || hot >= scrollOff + ultimateskyblock$BUTTONS || hot >= self.getMenu().getOffers().size()) {
            return;
        }
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) self;
        ClientVisitors.badge(graphics, Minecraft.getInstance().font, acc.ultimateskyblock$leftPos() + 5, acc.ultimateskyblock$topPos() + 18 + (hot - scrollOff) * 20);
    }
}
