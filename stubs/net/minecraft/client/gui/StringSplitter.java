// Stand-in for Minecraft's net.minecraft.client.gui.StringSplitter: word-wraps styled text at a fixed width per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /** The text as code points with their styles. */
    private static final class Chars {
        final List<Integer> points = new ArrayList<>();
        final List<Style> styles = new ArrayList<>();

        Chars(FormattedText text, Style base) {
            text.visit((style, words) -> {
                words.codePoints().forEach(cp -> {
                    points.add(cp);
                    styles.add(style);
                });
                return Optional.empty();
            }, base);
        }

        /** The characters from..to as text, one literal per run of equal style. */
        FormattedText slice(int from, int to) {
            MutableComponent out = Component.empty();
            StringBuilder run = new StringBuilder();
            Style runStyle = null;
            for (int i = from; i < to; i++) {
                Style style = styles.get(i);
                if (runStyle != null && !style.equals(runStyle)) {
                    out.append(Component.literal(run.toString()).withStyle(runStyle));
                    run.setLength(0);
                }
                runStyle = style;
                run.appendCodePoint(points.get(i));
            }
            if (!run.isEmpty()) out.append(Component.literal(run.toString()).withStyle(runStyle));
            return out;
        }
    }

    /** Wraps at spaces so no line is wider than {@code width}; newlines always break. Empty text gives no lines. */
    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        Chars chars = new Chars(text, style);
        List<FormattedText> out = new ArrayList<>();
        int n = chars.points.size();
        if (n == 0) return out;
        // Each character counts as charWidth wide whatever its style. The game's splitter asks the
        // font for each code point's own width, so there narrow glyphs fit more per line and bold
        // text takes more room.
        int max = Math.max(charWidth, width) / charWidth; // characters per line, at least one
        int start = 0;
        while (start <= n) {
            int end = start;
            while (end < n && chars.points.get(end) != '\n') end++;
            wrap(chars, start, end, max, out);
            if (end >= n) break;
            start = end + 1;
            if (start == n) break;
        }
        return out;
    }

    private static void wrap(Chars chars, int from, int to, int max, List<FormattedText> out) {
        if (from == to) {
            out.add(chars.slice(from, to));
            return;
        }
        int pos = from;
        while (pos < to) {
            if (to - pos <= max) {
                out.add(chars.slice(pos, to));
                return;
            }
            int cut = pos + max; // first character that does not fit
            if (chars.points.get(cut) == ' ') {
                out.add(chars.slice(pos, cut));
                pos = cut + 1;
                continue;
            }
            int space = -1;
            for (int i = cut - 1; i > pos; i--) {
                if (chars.points.get(i) == ' ') {
                    space = i;
                    break;
                }
            }
            if (space > pos) {
                out.add(chars.slice(pos, space));
                pos = space + 1;
            } else {
                out.add(chars.slice(pos, cut));
                pos = cut;
            }
        }
    }

    /** The start of the text that fits in {@code width}. */
    public FormattedText headByWidth(FormattedText text, int width, Style style) {
        Chars chars = new Chars(text, style);
        return chars.slice(0, Math.min(chars.points.size(), Math.max(0, width) / charWidth));
    }

    public String plainHeadByWidth(String text, int width) {
        int keep = Math.max(0, width) / charWidth;
        int count = text.codePointCount(0, text.length());
        return keep >= count ? text : text.substring(0, text.offsetByCodePoints(0, keep));
    }
}
