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
    }
}
