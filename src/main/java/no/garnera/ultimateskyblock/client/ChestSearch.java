package no.garnera.ultimateskyblock.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.mixin.AbstractContainerScreenAccessor;
import no.garnera.ultimateskyblock.inventory.SearchMatch;

import org.lwjgl.glfw.GLFW;

/**
 * Item search for container screens: a box right of the inventory label; stacks
 * that don't match the typed text are dimmed.
 */
public final class ChestSearch {
    /** Overlay colour for dimmed stacks. */
    public static final int DIM = 0xC0181818;

    /** Text colour, the same as the window title's. */
    private static final int TEXT_COLOR = 0xFF404040;

    private static final Map<Screen, EditBox> BOXES = new WeakHashMap<>();

    private ChestSearch() {}

    /**
     * Each call adds a box and two listeners; attaching the same screen twice would stack them.
     */
    public static void attach(AbstractContainerScreen<?> screen) {
        Font font = Minecraft.getInstance().font;
        EditBox box = new EditBox(font, 0, 0, 60, 9, Component.translatable("gui.ultimateskyblock.search"));
        box.setBordered(false);
        box.setTextColor(TEXT_COLOR);
        box.setTextShadow(false);
        box.setMaxLength(40);
        box.setHint(Component.translatable("gui.ultimateskyblock.search")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        BOXES.put(screen, box);

        Screens.getWidgets(screen).add(box);
        layout(screen);

        // While focused the box takes every key; the three listed keys only release focus.
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) -> {
            // Unfocused, every key passes through to the screen.
            if (!box.isFocused()) return true;
            // Escape, Enter and keypad Enter release focus; the typed text stays and keeps filtering.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE || event.key() == GLFW.GLFW_KEY_ENTER
                    || event.key() == GLFW.GLFW_KEY_KP_ENTER) unfocus(screen, box);
            else box.keyPressed(event); // cancels here; the screen must not also take its inventory key
            return false;
        });
        // Clicking the box focuses it; clicking anywhere else releases it,
        // without consuming the click.
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
            if (box.isMouseOver(event.x(), event.y())) {
                screen.setFocused(box);
                box.setFocused(true);
            } else if (box.isFocused()) {
                unfocus(screen, box);
            }
            // Always true, so the click still reaches slots and buttons.
            return true;
        });
    }

    private static void unfocus(Screen screen, EditBox box) {
        box.setFocused(false);
        if (screen.getFocused() == box) screen.setFocused(null);
    }

    /** Places the box right of the inventory label, filling the rest of the row. */
    public static void layout(Screen screen) {
        EditBox box = BOXES.get(screen);
        if (box == null) return;
        var acc = (AbstractContainerScreenAccessor) screen;
        Font font = Minecraft.getInstance().font;
        int x = acc.ultimateskyblock$leftPos() + acc.ultimateskyblock$inventoryLabelX()
                + font.width(Component.translatable("container.inventory")) + 10;
        box.setPosition(x, acc.ultimateskyblock$topPos() + acc.ultimateskyblock$inventoryLabelY());
        // Fills to 8 pixels short of the window's right edge, but never narrower than 20 even if
        // that overflows.
        box.setWidth(Math.max(20, acc.ultimateskyblock$leftPos() + acc.ultimateskyblock$imageWidth() - 8 - x));
    }

    /** Callback query: does the active search dim this stack? */
    public static boolean dims(ItemStack stack) {
        // Only the screen shown now is searched; a stack drawn elsewhere is never dimmed.
        Screen screen = Minecraft.getInstance().gui.screen();
        EditBox box = screen == null ? null : BOXES.get(screen);
        // A blank query or an empty slot never dims.
        if (box == null || box.getValue().isBlank() || stack.isEmpty()) return false;
        // Matched against both the shown name and the registry id; a stack matching neither is
        // dimmed.
        return !SearchMatch.matches(stack.getHoverName().getString(),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                box.getValue());
    }

    /** The search box of a screen, or null. */
    public static EditBox box(Screen screen) {
        return BOXES.get(screen);
    }
}
