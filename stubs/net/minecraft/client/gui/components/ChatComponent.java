// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: keeps the chat messages shown.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        // Kept without limit; the game keeps 100.
        messages.add(message);
    }

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    /** The messages shown, oldest first. */
    public List<Component> messages() {
        return messages;
    }
}
