// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers: an input with its modifier keys (GLFW bits).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int input();

    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
    default boolean hasControlDown() { return (modifiers() & 2) != 0; }
    default boolean hasAltDown() { return (modifiers() & 4) != 0; }
}
