// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: the main menu (empty here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
