// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that records presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    static {
        // Text naming a key binding shows the key it is bound to, as the client resolves it.
        net.minecraft.network.chat.contents.KeybindContents.resolver = name -> ALL.containsKey(name) ? ALL.get(name).getTranslatedKeyMessage().getString() : name;
    }

    /** The game's own binding the mod's texts name (the others are not kept here). */
    private static final KeyMapping ADVANCEMENTS = new KeyMapping("key.advancements", 76, new Category(Identifier.withDefaultNamespace("misc")));

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    /** A press of {@code key}: every mapping bound to it counts one click (an unbound mapping is bound to no key). */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (!mapping.isUnbound() && mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /** Holds or releases {@code key} for every mapping bound to it (an unbound mapping is bound to no key). */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (!mapping.isUnbound() && mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public boolean isDown() { return isDown; }

    /** Pressing down counts a click, as a real key press does. */
    public void setDown(boolean down) {
        // The game's setDown only holds the key, and click() counts presses; here the press itself
        // also counts one.
        if (down && !isDown) clickCount++;
        this.isDown = down;
    }

    /** Counts one press without holding the key. */
    public void press() {
        clickCount++;
    }

    /** Takes one recorded press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        // Keysyms only; the game also matches a scancode binding when the event has no key code.
        return !isUnbound() && key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public Component getTranslatedKeyMessage() {
        return isUnbound() ? Component.translatable("key.keyboard.unknown") : key.getDisplayName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // By raw name only; the game sorts by category, then translated name.
        return name.compareTo(other.name);
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
