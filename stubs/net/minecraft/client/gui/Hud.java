// Stand-in for the in-game HUD (titles, action bar, chat, boss bars): keeps what it was told to show.
package net.minecraft.client.gui;

import net.minecraft.client.ClientHooks;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    public boolean hidden;
    public @Nullable Component title;
    public @Nullable Component subtitle;
    public @Nullable Component overlayMessage;
    public boolean animateOverlayMessageColor;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isHidden() { return hidden; }
    public ChatComponent getChat() { return chat; }
    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    public void setTitle(Component title) { this.title = title; }
    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }

    public void clearTitles() {
        title = null;
        subtitle = null;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
    }

    /** Draws the HUD: the mod's registered HUD elements (through the Fabric stand-in), unless hidden. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        // Title, subtitle, action-bar message, chat and boss bars kept here are never drawn by
        // this method, unlike the game's HUD, so none of them reach the recorded text.
        if (hidden) return;
        ClientHooks.get().extractHud(graphics, delta);
    }
}
