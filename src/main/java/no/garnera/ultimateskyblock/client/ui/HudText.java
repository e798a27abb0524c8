package no.garnera.ultimateskyblock.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import no.garnera.ultimateskyblock.client.ClientConfig;

/**
 * HUD text at the player's HUD text scale: measuring and drawing it, and sizing the pixel
 * lengths laid out around it (line pitch, box widths) to the same scale.
 */
public final class HudText {

    private HudText() {}

    /** The HUD text scale, from the client config's percent; 1 is unit scale. */
    public static float scale() {
        // For example, a config value of 150 gives 1.5 and a value of 75 gives 0.75.
        return ClientConfig.get().hudTextScale / 100f;
    }

    /** A length of {@code pixels} at unit scale, at the HUD text scale. */
    public static int line(int pixels) {
        // Rounded to the nearest pixel. For example, 9 pixels at scale 1.5 is 13.5, which rounds
        // to 14.
        return Math.round(pixels * scale());
    }

    /** The width of {@code text} drawn at the HUD text scale. */
    public static int width(Font font, Component text) {
        // Rounded like line, so measured widths and laid-out lengths agree at any scale.
        return Math.round(font.width(text) * scale());
    }

    public static int width(Font font, FormattedCharSequence text) {
        return Math.round(font.width(text) * scale());
    }

    public static int width(Font font, String text) {
        return Math.round(font.width(text) * scale());
    }

    /** Draws {@code text} with a shadow at the HUD text scale, its top left corner at x, y. */
    public static void text(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int colour) {
        // The push and pop keep this scale from reaching anything drawn afterwards.
        graphics.pose().pushMatrix();
        // Translate before scaling so x, y stay in unscaled screen pixels.
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale(), scale());
        // Drawn at 0, 0 in the translated space, so the top left corner lands at x, y on screen.
        graphics.text(font, text, 0, 0, colour, true);
        graphics.pose().popMatrix();
    }

    public static void text(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence text, int x, int y, int colour) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale(), scale());
        graphics.text(font, text, 0, 0, colour, true);
        graphics.pose().popMatrix();
    }

    public static void text(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int colour) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale(), scale());
        graphics.text(font, text, 0, 0, colour, true);
        graphics.pose().popMatrix();
    }
}
