// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents: per-screen key press events (first false blocks the key).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    private static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Screen, Event<AfterKeyPress>> AFTER_KEY_PRESS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Any screen gets its events here on first ask, and their listeners last as long as the screen
     * does; Fabric renews a screen's per-screen events, empty, on each initialization.
     */
    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> EventFactory.<AllowKeyPress>create(listeners -> (sc, event) -> {
            for (AllowKeyPress l : listeners) {
                if (!l.allowKeyPress(sc, event)) return false;
            }
            return true;
        }));
    }

    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        return AFTER_KEY_PRESS.computeIfAbsent(screen, s -> EventFactory.<AfterKeyPress>create(listeners -> (sc, event) -> {
            for (AfterKeyPress l : listeners) l.afterKeyPress(sc, event);
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(Screen screen, KeyEvent event);
    }
}
