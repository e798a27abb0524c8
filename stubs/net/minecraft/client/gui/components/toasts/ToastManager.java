// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: keeps the toasts showing.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

public class ToastManager {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();
    public float notificationDisplayTimeMultiplier = 1.0F;

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        // Every toast shows at once; the game shows a few and queues the rest.
        toasts.add(toast);
        shownAt.add(System.currentTimeMillis());
    }

    public <T extends Toast> @Nullable T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isAssignableFrom(toast.getClass()) && toast.getToken().equals(token)) return type.cast(toast);
        }
        return null;
    }

    /** The toasts showing, oldest first. */
    public List<Toast> toasts() {
        return toasts;
    }

    public float getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public void clear() {
        toasts.clear();
        shownAt.clear();
    }

    /**
     * One frame: each toast updates and draws at the top right, one under the other; those that want to hide are
     * removed. The text each toast drew is kept until the next frame, to be read.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        long now = System.currentTimeMillis();
        Map<Toast, List<String>> drawn = new IdentityHashMap<>();
        int y = 0;
        for (int i = 0; i < toasts.size(); i++) {
            Toast toast = toasts.get(i);
            long visibleFor = now - shownAt.get(i);
            toast.update(this, visibleFor);
            int from = graphics.drawn().size();
            graphics.pose().pushMatrix();
            graphics.pose().translate(graphics.guiWidth() - toast.width(), y);
            toast.extractRenderState(graphics, minecraft.font, visibleFor);
            graphics.pose().popMatrix();
            y += toast.height();
            List<String> text = new ArrayList<>();
            for (GuiGraphicsExtractor.Drawn d : graphics.drawn().subList(from, graphics.drawn().size())) text.add(d.text());
            drawn.put(toast, List.copyOf(text));
            if (toast.getWantedVisibility() == Toast.Visibility.HIDE) {
                // Removed in the same frame it asks to hide; the game first slides it out.
                toasts.remove(i);
                shownAt.remove(i);
                i--;
            }
        }
        lastDrawn = drawn;
    }

    private Map<Toast, List<String>> lastDrawn = Map.of();

    /** The text each toast drew in the last frame. */
    public Map<Toast, List<String>> drawn() {
        return lastDrawn;
    }
}
