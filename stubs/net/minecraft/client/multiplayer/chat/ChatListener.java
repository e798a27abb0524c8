// Stand-in for Minecraft's net.minecraft.client.multiplayer.chat.ChatListener: routes system messages to chat or the action bar.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

public class ChatListener {
    private final Hud hud;

    public ChatListener(Hud hud) {
        this.hud = hud;
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) hud.setOverlayMessage(message, false);
        else hud.getChat().addMessage(message);
    }
}
