package no.garnera.ultimateskyblock.client.ledger;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.trading.MerchantOffers;

import no.garnera.ultimateskyblock.client.mixin.MerchantScreenAccessor;

/**
 * The merchant screen in the Ledger's dress: the vanilla trading logic untouched,
 * under a background painted with the Ledger's sprites.
 */
public class LedgerTradeScreen extends MerchantScreen {
    private static final int ARROW_X = 186;        // the trade arrow's position
    private static final int ARROW_Y = 35;

    public LedgerTradeScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // The backdrop is a vertical gradient of one colour, darkening from 0x78 alpha at the top
        // to 0xBE at the bottom.
        graphics.fillGradient(0, 0, width, height, 0x7817142F, 0xBE17142F);
        int x = leftPos;
        int y = topPos;
        // The frame extends 6px past the image on every side, hence the +12 on both width and
        // height.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.FRAME, x - 6, y - 6,
                imageWidth + 12, imageHeight + 12);
        // The well behind the offer list, and a rule under the title on the right.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE_OFF,
                x + 3, y + 16, 99, 144);
        graphics.fill(x + 106, y + 15, x + imageWidth - 6, y + 16, 0xFF8C6A2A);
        // Every menu slot gets an 18x18 plate, offset by 1px so that it rings the slot's 16x16
        // item area.
        for (Slot slot : menu.slots) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE_OFF,
                    x + slot.x - 1, y + slot.y - 1, 18, 18);
        }
        // The trade arrow, crossed out when the selected offer is out of stock.
        MerchantOffers offers = menu.getOffers();
        // The index is range-checked against the offers before use, since the accessor value may
        // not point at a valid offer.
        boolean out = !offers.isEmpty() && offerSelected() >= 0
                && offerSelected() < offers.size()
                && offers.get(offerSelected()).isOutOfStock();
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + ARROW_X, y + ARROW_Y);
        // The 7x7 glyph is scaled to 14x14 on screen. The translate is done first, so ARROW_X and
        // ARROW_Y stay in unscaled pixels.
        graphics.pose().scale(2f, 2f);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                out ? LedgerSprites.GLYPH_CROSS : LedgerSprites.GLYPH_ARROW, 0, 0, 7, 7);
        // Pop the matrix so that the translate and scale do not leak into later drawing.
        graphics.pose().popMatrix();
    }

    /** The selected offer index, read through the screen accessor. */
    private int offerSelected() {
        return ((MerchantScreenAccessor) this).ultimateskyblock$shopItem();
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The title carries the trader's level name when the progress bar is shown.
        int level = menu.getTraderLevel();
        // Only levels 1 to 5 get a "merchant.level.N" suffix; any other level, or a hidden
        // progress bar, shows the plain title.
        Component title = level > 0 && level <= 5 && menu.showProgressBar()
                ? this.title.copy().append(" - ").append(Component.translatable("merchant.level." + level))
                : this.title;
        // The title is centred on imageWidth / 2 + 49, the middle of the right-hand pane, rather
        // than on the whole image.
        graphics.text(font, title, 49 + imageWidth / 2 - font.width(title) / 2, 6, 0xFFEBCB6A, true);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFCDBE9B, true);
        Component trades = Component.translatable("merchant.trades");
        // This centres "Trades" on x = 53, over the offer list well.
        graphics.text(font, trades, 5 - font.width(trades) / 2 + 48, 6, 0xFFE8DDBE, true);
    }
}
