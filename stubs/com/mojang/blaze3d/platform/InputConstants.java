// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key identities and a polled key state.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    /** Whether the keyboard key is held, as set by {@link #setKeyDown}. */
    public static boolean isKeyDown(int key) {
        // This stub reads only the set filled by setKeyDown, while Minecraft polls GLFW for the
        // window's real key state.
        return DOWN.contains(key);
    }

    /** Stand-in input: marks a keyboard key as held or released. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return (type == Type.MOUSE ? "key.mouse." : "key.keyboard.") + value; }

        /** The key as the player reads it: a letter or digit itself, else its plain name. */
        public net.minecraft.network.chat.Component getDisplayName() {
            String shown = type == Type.MOUSE ? MOUSE_NAMES.get(value)
                    : value > 32 && value < 97 ? String.valueOf((char) value) : KEY_NAMES.get(value);
            return shown != null ? net.minecraft.network.chat.Component.literal(shown) : net.minecraft.network.chat.Component.translatable(getName());
        }
    }

    private static final java.util.Map<Integer, String> KEY_NAMES = java.util.Map.of(32, "Space", 256, "Escape", 257, "Enter",
            258, "Tab", 259, "Backspace", 261, "Delete", 340, "Left Shift", 341, "Left Control", 342, "Left Alt");
    private static final java.util.Map<Integer, String> MOUSE_NAMES = java.util.Map.of(0, "Left Button", 1, "Right Button", 2, "Middle Button");
}
