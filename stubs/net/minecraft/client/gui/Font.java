// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures and wraps text at a fixed width per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Every character is this many pixels wide, spacing included. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        // Formatting codes count here: "§aHi" is 4 code points, so 24 pixels. The game's font
        // skips the § code and measures only "Hi".
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, width, Style.EMPTY)) {
            out.add(Language.getInstance().getVisualOrder(line));
        }
        return out;
    }

    public String plainSubstrByWidth(String text, int width) {
        return splitter.plainHeadByWidth(text, width);
    }

    public FormattedText substrByWidth(FormattedText text, int width) {
        return splitter.headByWidth(text, width, Style.EMPTY);
    }
}
