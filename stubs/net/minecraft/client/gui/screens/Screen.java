// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a GUI screen that keeps its widgets and
// passes clicks, keys and typed text to them; drawing goes to a GuiGraphicsExtractor that keeps the text.
package net.minecraft.client.gui.screens;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.ClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.Music;

import org.jspecify.annotations.Nullable;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<AbstractWidget> widgets = new WidgetList();
    private @Nullable GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }
    public Component getNarrationMessage() { return getTitle(); }

    /** Narrates the screen now (the stand-in narrator keeps what is said). */
    public void triggerImmediateNarration(boolean onlyChanged) {
        // Only the screen's narration message is said here, while Minecraft's screen also narrates
        // its widgets and their usage hints.
        if (minecraft != null) minecraft.getNarrator().saySystemNow(getNarrationMessage());
    }

    /** Lays the screen out for the given size: clears its widgets, then calls {@link #init()}. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        ClientHooks.get().beforeScreenInit(minecraft, this, width, height);
        clearWidgets();
        setFocused(null);
        init();
        ClientHooks.get().afterScreenInit(minecraft, this, width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    /** The widgets that are both drawn and take input; adding or removing here updates the screen (for the Fabric stand-in's Screens.getWidgets). */
    public List<AbstractWidget> widgets() { return widgets; }

    private final class WidgetList extends AbstractList<AbstractWidget> {
        private List<AbstractWidget> snapshot() {
            List<AbstractWidget> out = new ArrayList<>();
            for (GuiEventListener child : children) if (child instanceof AbstractWidget w) out.add(w);
            return out;
        }

        @Override
        public AbstractWidget get(int index) { return snapshot().get(index); }

        @Override
        public int size() { return snapshot().size(); }

        /**
         * The index is ignored, so the widget always goes to the end of the screen's widgets.
         */
        @Override
        public void add(int index, AbstractWidget widget) { addRenderableWidget(widget); }

        @Override
        public AbstractWidget remove(int index) {
            AbstractWidget widget = snapshot().get(index);
            removeWidget(widget);
            return widget;
        }
    }

    public @Nullable GuiEventListener getFocused() { return focused; }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {}

    @Override
    public boolean isFocused() { return true; }

    public void tick() {}

    public void removed() {}

    public void added() {}

    public boolean isPauseScreen() { return true; }

    /** The music this screen brings, or null to leave the game's music alone. */
    public @Nullable Music getBackgroundMusic() { return null; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    // ---- input: what the client does with an event goes through these ----

    /** Stand-in input: a click at (x, y) with the given button, as the client delivers it. */
    public boolean click(MouseButtonEvent event) {
        if (!ClientHooks.get().allowMouseClick(this, event)) return true;
        boolean handled = mouseClicked(event, false);
        ClientHooks.get().afterMouseClick(this, event);
        return handled;
    }

    /** Stand-in input: a key press, as the client delivers it. */
    public boolean press(KeyEvent event) {
        if (!ClientHooks.get().allowKeyPress(this, event)) return true;
        boolean handled = keyPressed(event);
        ClientHooks.get().afterKeyPress(this, event);
        return handled;
    }

    /** Stand-in input: types each character of {@code text} into the focused widget. */
    public void type(String text) {
        text.codePoints().forEach(cp -> charTyped(new CharacterEvent(cp)));
    }

    /** Stand-in input: a scroll, as the client delivers it. */
    public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!ClientHooks.get().allowMouseScroll(this, mouseX, mouseY, scrollX, scrollY)) return true;
        return mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Here the drag reaches the focused widget whatever the button, while Minecraft's screen
        // passes one on only while dragging with the left button after a click.
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        // Only Tab moves focus here, while Minecraft's screen also moves focus with the arrow
        // keys.
        if (event.isCycleFocus()) {
            cycleFocus(!event.hasShiftDown());
            return true;
        }
        return false;
    }

    private void cycleFocus(boolean forward) {
        List<GuiEventListener> list = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (!(child instanceof AbstractWidget w) || w.isActive()) list.add(child);
        }
        if (list.isEmpty()) return;
        int at = focused == null ? -1 : list.indexOf(focused);
        int next = at < 0 ? (forward ? 0 : list.size() - 1) : Math.floorMod(at + (forward ? 1 : -1), list.size());
        setFocused(list.get(next));
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    // ---- drawing ----

    /** One frame as the client draws it, with the Fabric stand-in's before/after screen drawing around it. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ClientHooks.get().beforeScreenExtract(this, graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        ClientHooks.get().afterScreenExtract(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
}
