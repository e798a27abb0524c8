// Stand-in for Minecraft's net.minecraft.client.gui.screens.DeathScreen: respawn or leave to the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class DeathScreen extends Screen {
    private final @Nullable Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(@Nullable Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"), b -> {
            // The screen closes at once here, while Minecraft's button turns itself inactive and
            // waits for the server to respawn the player.
            if (minecraft.player != null) minecraft.player.respawn();
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"), b -> handleExitToTitleScreen())
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    private void handleExitToTitleScreen() {
        // The player leaves without being asked here, while outside hardcore Minecraft's screen
        // first asks for confirmation.
        exitToTitleScreen();
    }

    private void exitToTitleScreen() {
        if (minecraft.level != null) minecraft.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
        minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        minecraft.gui.setScreen(new TitleScreen());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        if (causeOfDeath != null) graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean isPauseScreen() { return false; }
}
