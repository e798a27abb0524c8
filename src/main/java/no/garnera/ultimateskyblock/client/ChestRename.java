package no.garnera.ultimateskyblock.client;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import no.garnera.ultimateskyblock.client.mixin.AbstractContainerScreenAccessor;
import no.garnera.ultimateskyblock.client.mixin.ScreenTitleAccessor;
import no.garnera.ultimateskyblock.network.ContainerTitlePayload;
import no.garnera.ultimateskyblock.network.InventoryPayload;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Renaming inside the container screen: a borderless edit box lies over the window
 * title. Editing starts with a right-click on the title (empty cursor) or the rename
 * button; the commit keys or clicking away commit, the cancel key stops without
 * saving. A commit shows the new title at once and sends it to the server.
 */
public final class ChestRename {
    /** Translation keys of the game's default container titles. */
    private static final Set<String> DEFAULT_TITLES =
            Set.of("container.chest", "container.chestDouble", "container.barrel", "container.shulkerBox");

    /** The window title's dark ink. */
    private static final int TITLE_COLOR = 0xFF404040;
    /** Ink of the placeholder drawn while the box is empty. */
    private static final int PLACEHOLDER_COLOR = 0xFF666666;

    /**
     * Weak keys let a closed screen and its rename state be collected without explicit removal.
     */
    private static final Map<Screen, State> STATES = new WeakHashMap<>();

    /** Count of title draws suppressed while editing. */
    public static int suppressedTitleDraws;

    private static final class State {
        final WeakReference<AbstractContainerScreen<?>> screen;
        final EditBox box;
        Button button;
        boolean editing;
        /** The custom name last seen; null when the title is a default. */
        @Nullable String custom;
        /** The default title the chest arrived with, used as placeholder. */
        @Nullable Component defaultTitle;

        State(AbstractContainerScreen<?> screen, EditBox box) {
            this.screen = new WeakReference<>(screen);
            this.box = box;
        }
    }

    private ChestRename() {}

    /** Chest and shulker box screens whose title is either a default one or not a translation. */
    public static boolean supports(Screen screen) {
        if (!(screen instanceof ContainerScreen)
                && !(screen instanceof ShulkerBoxScreen)) return false;
        return !(screen.getTitle().getContents() instanceof TranslatableContents key)
                || DEFAULT_TITLES.contains(key.getKey());
    }

    /** Adds the title edit box and returns the rename/save toggle button. */
    public static Button attach(AbstractContainerScreen<?> screen, int width, int height) {
        var acc = (AbstractContainerScreenAccessor) screen;
        Font font = Minecraft.getInstance().font;
        // Box width leaves the title's left margin on both sides; an image 176 wide with the label
        // at 8 gives 160.
        int boxWidth = acc.ultimateskyblock$imageWidth() - 2 * acc.ultimateskyblock$titleLabelX();
        EditBox box = new EditBox(font, 0, 0, boxWidth, 9, Component.translatable("button.ultimateskyblock.rename"));
        box.setBordered(false);
        box.setTextColor(TITLE_COLOR);
        box.setTextShadow(false);
        box.setMaxLength(50);
        box.setVisible(false);

        State state = new State(screen, box);
        readTitle(state, screen.getTitle());
        state.button = Button.builder(Component.translatable("button.ultimateskyblock.rename"), pressed -> {
            if (state.editing) commit(state);
            else start(state);
        }).size(width, height).tooltip(Tooltip.create(Component.translatable("button.ultimateskyblock.rename.tooltip"))).build();
        STATES.put(screen, state);

        Screens.getWidgets(screen).add(box);
        // While editing, every key is consumed so the screen never sees it; when not editing, keys
        // pass through untouched.
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) -> {
            if (!state.editing) return true;
            // Enter and keypad Enter commit and Escape cancels; any other key goes to the box.
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) commit(state);
            else if (event.key() == GLFW.GLFW_KEY_ESCAPE) stop(state);
            else state.box.keyPressed(event); // cancels here; the screen must not also take its inventory key
            return false;
        });
        // Clicking outside the box and the button commits; a right-click on the title starts editing.
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
            if (state.editing) {
                // A click on the button is left to the button, which commits by itself; committing
                // here too would run commit twice.
                if (!state.box.isMouseOver(event.x(), event.y()) && !state.button.isMouseOver(event.x(), event.y())) commit(state);
                // The click is not consumed, so clicking a slot both commits and acts on the slot.
                return true;
            }
            // The Rename button is pressed here and the click consumed, so the screen does not
            // focus the button over the box that start just focused.
            if (state.button.mouseClicked(event, false)) return false;
            // Only a right-click with nothing carried starts editing, so right-clicks that move
            // items are never taken over.
            if (event.button() == 1 && screen.getMenu().getCarried().isEmpty() && overTitle(state, event.x(), event.y())) {
                start(state);
                // Consumed so the right-click does not also reach the slot under the title.
                return false;
            }
            return true;
        });
        return state.button;
    }

    /** Pins the box over the title rectangle. */
    public static void layout(Screen screen) {
        State state = STATES.get(screen);
        // Screens that were never attached have no state and are left alone.
        if (state == null) return;
        var acc = (AbstractContainerScreenAccessor) state.screen.get();
        state.box.setPosition(acc.ultimateskyblock$leftPos() + acc.ultimateskyblock$titleLabelX(),
                acc.ultimateskyblock$topPos() + acc.ultimateskyblock$titleLabelY());
    }

    /** Whether the title box is open on this screen. */
    public static boolean isEditing(Screen screen) {
        State state = STATES.get(screen);
        return state != null && state.editing;
    }

    /** Replaces vanilla's title draw while editing, drawing a placeholder when the box is empty. True = skipped. */
    public static boolean drawInsteadOfTitle(AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics, Font font, int x, int y) {
        State state = STATES.get(screen);
        if (state == null || !state.editing) return false;
        // Counted each frame the vanilla title is skipped.
        suppressedTitleDraws++;
        // The placeholder shows only while the box is empty; typed text is drawn by the box
        // itself.
        if (state.box.getValue().isEmpty()) {
            Component placeholder = state.defaultTitle != null ? state.defaultTitle
                    : Component.translatable("message.ultimateskyblock.rename_default");
            graphics.text(font, placeholder.copy().withStyle(ChatFormatting.ITALIC), x, y, PLACEHOLDER_COLOR, false);
        }
        return true;
    }

    /** The server sent the container's title: apply it to the open screen and its rename state. */
    public static void onTitle(ContainerTitlePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // A title for a menu that has since closed or changed is dropped.
        if (mc.player == null || mc.player.containerMenu.containerId != payload.containerId()) return; // the menu the title was for
        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)) return;
        ((ScreenTitleAccessor) screen).ultimateskyblock$setTitle(payload.title());
        State state = STATES.get(screen);
        if (state != null) readTitle(state, payload.title());
    }

    /** A default title clears the custom name and becomes the placeholder; anything else is a custom name. */
    private static void readTitle(State state, Component title) {
        // Default-keyed titles keep their translation as placeholder and clear the custom name;
        // any other title, literal or not, becomes the custom name as plain text.
        if (title.getContents() instanceof TranslatableContents key
                && DEFAULT_TITLES.contains(key.getKey())) {
            state.custom = null;
            state.defaultTitle = title;
        } else {
            // defaultTitle is left as it was, so the placeholder survives a rename.
            state.custom = title.getString();
        }
    }

    private static boolean overTitle(State state, double mouseX, double mouseY) {
        var acc = (AbstractContainerScreenAccessor) state.screen.get();
        int x = acc.ultimateskyblock$leftPos() + acc.ultimateskyblock$titleLabelX();
        int y = acc.ultimateskyblock$topPos() + acc.ultimateskyblock$titleLabelY();
        // One pixel of slack above and below the box.
        return mouseX >= x && mouseX < x + state.box.getWidth() && mouseY >= y - 1 && mouseY < y + state.box.getHeight() + 1;
    }

    private static void start(State state) {
        // Repositioned first so the box is not shown at a stale place after a resize.
        layout(state.screen.get());
        state.editing = true;
        // A default-titled chest opens with an empty box, so the placeholder shows.
        state.box.setValue(state.custom == null ? "" : state.custom);
        state.box.setVisible(true);
        state.box.moveCursorToEnd(false);
        state.box.setHighlightPos(0); // selects the whole value, so typing replaces it
        state.screen.get().setFocused(state.box);
        state.box.setFocused(true);
        state.button.setMessage(Component.translatable("button.ultimateskyblock.save"));
    }

    private static void stop(State state) {
        state.editing = false;
        state.box.setFocused(false);
        state.box.setVisible(false);
        // Focus is cleared only if the box still holds it, so focus moved elsewhere is kept.
        if (state.screen.get().getFocused() == state.box) state.screen.get().setFocused(null);
        state.button.setMessage(Component.translatable("button.ultimateskyblock.rename"));
    }

    private static void commit(State state) {
        // Surrounding spaces are dropped; a value of only spaces becomes empty.
        String value = state.box.getValue().strip();
        // Editing ends before the checks, so an unchanged or unsent value still closes the box.
        stop(state);
        String current = state.custom == null ? "" : state.custom;
        // Nothing changed, or a default-titled chest got its own default title typed back.
        if (value.equals(current)
                || (state.custom == null && state.defaultTitle != null && value.equals(state.defaultTitle.getString()))) return;
        // An empty value keeps the current local title and custom name but is still sent, leaving
        // the reset to the server.
        if (!value.isEmpty()) {
            // Shown at once; the server may send a different title back.
            ((ScreenTitleAccessor) state.screen.get()).ultimateskyblock$setTitle(Component.literal(value));
            state.custom = value;
        }
        // Without a server that accepts the payload the rename stays local only.
        if (ClientPlayNetworking.canSend(InventoryPayload.TYPE)) {
            ClientPlayNetworking.send(new InventoryPayload(
                    InventoryPayload.Action.RENAME, 0, value));
        }
    }
}
