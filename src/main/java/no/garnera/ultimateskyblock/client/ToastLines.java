package no.garnera.ultimateskyblock.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import no.garnera.ultimateskyblock.client.ui.TextFit;

/**
 * Wrapping and drawing of toast text beside the icon: how wide text may run and how many rows
 * the body may take.
 */
public final class ToastLines {

    /** Text left-edge offset, right of the icon. */
    public static final int LEFT = 30;
    /** Right-edge gutter kept free of text. */
    private static final int MARGIN = 4;
    /** Most rows the body may wrap onto. */
    public static final int ROWS = 3;

    /** One toast body, wrapped: the title line and the wrapped body lines. */
    public record Layout(FormattedCharSequence title, List<FormattedCharSequence> lines) {

        /** Whether the body wrapped onto a second line or more. */
        public boolean wraps() {
            return lines.size() > 1;
        }

        /** The row count: an empty body still holds the height of one line. */
        public int rows() {
            return Math.max(1, lines.size());
        }
    }

    private ToastLines() {}

    /** Wraps a title and a line for a toast panel `width` pixels wide, the body capped at ROWS lines. */
    public static Layout layout(Font font, Component title, Component line, int width) {
        // Example: a 160-pixel panel leaves 160 - 30 - 4 = 126 pixels for text.
        int room = width - LEFT - MARGIN;
        // Empty strings skip wrapping, giving an empty title and a body with no lines.
        FormattedCharSequence head = title.getString().isEmpty()
                ? FormattedCharSequence.EMPTY : TextFit.line(font, title, room);
        List<FormattedCharSequence> body = line.getString().isEmpty()
                ? List.of() : TextFit.lines(font, line, room, ROWS);
        return new Layout(head, body);
    }

    /** Draws a layout: title on the panel's first row, the body from the second row down. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, Layout layout, int titleColour) {
        // Titles sit at y 12 and body rows follow 9 pixels apart from 21, so three rows end at 39.
        graphics.text(font, layout.title(), LEFT, 12, titleColour, false);
        for (int i = 0; i < layout.lines().size(); i++) {
            // Body text is always opaque white; only the title colour is chosen by the caller.
            graphics.text(font, layout.lines().get(i), LEFT, 21 + i * 9, 0xFFFFFFFF, false);
        }
    }
}
