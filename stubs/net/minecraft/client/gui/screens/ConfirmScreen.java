// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: a yes/no question with two buttons.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    protected Component yesButton = Component.translatable("gui.yes");
    protected Component noButton = Component.translatable("gui.no");

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        // The message is drawn on one line here, while Minecraft's screen wraps it across several
        // lines.
        graphics.centeredText(font, message, width / 2, 90, 0xFFFFFFFF);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (event.isEscape()) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(event);
    }
}
