// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents: per-screen mouse click event (first false blocks the click).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Any screen gets its event on first ask, and its listeners stay; Fabric renews per-screen
     * events, empty, on each initialization.
     */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> EventFactory.<AllowMouseClick>create(listeners -> (sc, event) -> {
            for (AllowMouseClick l : listeners) {
                if (!l.allowMouseClick(sc, event)) return false;
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}
