// Stand-in for the client's GUI holder (net.minecraft.client.gui.Gui): the open screen, the HUD, toasts and chat.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.ClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

import org.jspecify.annotations.Nullable;

public class Gui {
    /** The scaled GUI size screens are laid out in. */
    public static final int DEFAULT_WIDTH = 427;
    public static final int DEFAULT_HEIGHT = 240;

    private final Minecraft minecraft;
    public final Hud hud;
    private final ToastManager toastManager;
    private final ChatListener chatListener;
    private @Nullable Screen screen;
    public int guiWidth = DEFAULT_WIDTH;
    public int guiHeight = DEFAULT_HEIGHT;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
        this.toastManager = new ToastManager(minecraft);
        this.chatListener = new ChatListener(hud);
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the open screen (calling its removed), then opens and lays out the new one (calling its init). */
    public void setScreen(@Nullable Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) {
            old.removed();
            ClientHooks.get().screenRemoved(old);
        }
        this.screen = next;
        if (next != null) {
            next.init(minecraft, guiWidth, guiHeight);
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    /**
     * One frame of the GUI: the HUD, then the open screen, then the toasts, drawn onto a fresh extractor that is
     * returned. The text the HUD drew and the screen drew are kept until the next frame, to be read.
     */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY, float partialTick) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        hud.extractRenderState(graphics, ignored -> partialTick);
        int hudEnd = graphics.drawn().size();
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
        int screenEnd = graphics.drawn().size();
        toastManager.extractRenderState(graphics);
        hudText = texts(graphics.drawn().subList(0, hudEnd));
        screenText = texts(graphics.drawn().subList(hudEnd, screenEnd));
        return graphics;
    }

    private List<String> hudText = List.of();
    private List<String> screenText = List.of();

    private static List<String> texts(List<GuiGraphicsExtractor.Drawn> drawn) {
        List<String> out = new ArrayList<>();
        for (GuiGraphicsExtractor.Drawn d : drawn) out.add(d.text());
        return List.copyOf(out);
    }

    /** The text the HUD drew in the last frame, in order. */
    public List<String> hudText() {
        return hudText;
    }

    /** The text the open screen drew in the last frame, in order. */
    public List<String> screenText() {
        return screenText;
    }
}
