// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a mouse click at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }

    @Override
    public int input() { return button; }
}
