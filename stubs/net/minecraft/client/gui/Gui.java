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
    /**
     * Fixed here; the game derives it from the window and GUI scale, e.g. 854×480 at scale 2 gives
     * 427×240.
     */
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
        // With null, the game opens the title screen when there is no level, and the death screen
        // for a dead player; here the screen stays null.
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
        int hudEnd = graphics.drawn().size(), hudItems = graphics.items().size(), hudFills = graphics.fills().size();
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
        int screenEnd = graphics.drawn().size();
        hudText = texts(graphics.drawn().subList(0, hudEnd));
        screenText = texts(graphics.drawn().subList(hudEnd, screenEnd));
        screenMarks = marks(graphics.items().subList(hudItems, graphics.items().size()), graphics.drawn().subList(hudEnd, screenEnd),
                graphics.fills().subList(hudFills, graphics.fills().size()));
        toastManager.extractRenderState(graphics);
        return graphics;
    }

    private List<String> screenMarks = List.of();

    /**
     * The items drawn with marks over them: a text drawn on the item (not its count), or a dark rectangle over all
     * of it (greyed), e.g. "1 Iron Pickaxe: greyed".
     */
    private static List<String> marks(List<GuiGraphicsExtractor.DrawnItem> items, List<GuiGraphicsExtractor.Drawn> texts,
            List<GuiGraphicsExtractor.Filled> fills) {
        List<String> out = new ArrayList<>();
        for (GuiGraphicsExtractor.DrawnItem item : items) {
            List<String> marks = new ArrayList<>();
            for (GuiGraphicsExtractor.Drawn d : texts) {
                if (d.x() >= item.x() - 1 && d.x() < item.x() + 17 && d.y() >= item.y() - 2 && d.y() < item.y() + 17
                        && !d.text().isBlank() && !d.text().chars().allMatch(Character::isDigit)) marks.add(d.text());
            }
            for (GuiGraphicsExtractor.Filled f : fills) {
                if (f.x0() <= item.x() && f.y0() <= item.y() && f.x1() >= item.x() + 16 && f.y1() >= item.y() + 16
                        && f.x1() - f.x0() <= 18 && (f.color() >>> 24) >= 0x80 && (f.color() & 0xFFFFFF) < 0x404040) {
                    marks.add("greyed");
                    break;
                }
            }
            if (!marks.isEmpty()) out.add(item.stack().getCount() + " " + item.stack().getHoverName().getString() + ": " + String.join(", ", marks));
        }
        return List.copyOf(out);
    }

    /** The items the open screen drew with marks over them in the last frame (see marks). */
    public List<String> screenMarks() {
        return screenMarks;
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
