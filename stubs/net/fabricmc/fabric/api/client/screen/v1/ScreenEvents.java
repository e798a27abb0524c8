// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents: after any screen is set up, and per-screen before-draw events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = EventFactory.create(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
    });

    private static final Map<Screen, Event<BeforeExtract>> BEFORE_EXTRACT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Any screen gets its event on first ask, and its listeners last as long as the screen does;
     * Fabric instead gives a screen new, empty per-screen events each time it is initialized.
     */
    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return BEFORE_EXTRACT.computeIfAbsent(screen, s -> EventFactory.<BeforeExtract>create(listeners -> (sc, graphics, mouseX, mouseY, tickDelta) -> {
            for (BeforeExtract l : listeners) l.beforeExtract(sc, graphics, mouseX, mouseY, tickDelta);
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
