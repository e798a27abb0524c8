// Stand-in for Minecraft's net.minecraft.client.gui.screens.LevelLoadingScreen: shown while a world loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Draws no loading progress, unlike the game.
 */
public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.empty());
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean isPauseScreen() { return false; }
}
