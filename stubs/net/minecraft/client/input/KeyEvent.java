// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: a key press (GLFW key code, scan code, modifiers).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(int key) {
        this(key, 0, 0);
    }

    @Override
    public int input() { return key; }

    public boolean isEscape() { return key == 256; }
    public boolean isConfirmation() { return key == 257 || key == 335; }
    public boolean isSelection() { return key == 32 || key == 257 || key == 335; }
    public boolean isLeft() { return key == 263; }
    public boolean isRight() { return key == 262; }
    public boolean isUp() { return key == 265; }
    public boolean isDown() { return key == 264; }
    public boolean isCycleFocus() { return key == 258; }
}
