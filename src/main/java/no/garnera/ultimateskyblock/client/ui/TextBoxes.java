package no.garnera.ultimateskyblock.client.ui;

import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * A screen that reports the rectangles its text is drawn in, in screen coordinates.
 */
public interface TextBoxes {

    List<ScreenRectangle> textBoxes();

    /** A rectangle whose negative width or height is clamped to zero. */
    static ScreenRectangle box(int x, int y, int width, int height) {
        // A box whose right edge is left of its x becomes zero-width instead of failing.
        return new ScreenRectangle(x, y, Math.max(0, width), Math.max(0, height));
    }
}
