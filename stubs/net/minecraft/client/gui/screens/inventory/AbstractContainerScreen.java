// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a container
// menu; closing it closes the player's menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected @Nullable Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public T getMenu() { return menu; }

    @Override
    protected void init() {
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    /** The slot under (x, y) in GUI coordinates, if any. */
    protected @Nullable Slot getHoveredSlot(double x, double y) {
        for (Slot slot : menu.slots) {
            double sx = x - leftPos - slot.x;
            double sy = y - topPos - slot.y;
            if (sx >= -1 && sx < 17 && sy >= -1 && sy < 17) return slot;
        }
        return null;
    }

    /** Stand-in input: a click of the button on the middle of the slot, where the mouse would make it. */
    public MouseButtonEvent clickOn(Slot slot, int button) {
        return new MouseButtonEvent(leftPos + slot.x + 8, topPos + slot.y + 8, button);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only records the slot; no item moves, unlike the game, which sends the click to the
        // server.
        hoveredSlot = getHoveredSlot(event.x(), event.y());
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    /** The container's own contents: each slot's item, then its labels, drawn relative to the image corner. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        for (Slot slot : menu.slots) extractSlot(graphics, slot);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    /** A slot's item and its decorations. */
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot) {
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return;
        graphics.item(stack, slot.x, slot.y);
        graphics.itemDecorations(font, stack, slot.x, slot.y);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** Escape, or the inventory key, closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // Number and drop keys do nothing here; the game swaps or drops the hovered item.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    /** Closing the screen closes the player's menu (the server gives back what it holds). */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
