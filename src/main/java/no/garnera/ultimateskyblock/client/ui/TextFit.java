package no.garnera.ultimateskyblock.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fitting text into the width it has: cutting with an ellipsis, wrapping into lines and
 * drawing wrapped text down to a bottom edge.
 */
public final class TextFit {

    public static final String ELLIPSIS = "…";

    private TextFit() {}

    public static boolean fits(Font font, Component text, int width) {
        return font.width(text) <= width;
    }

    /** One line of {@code text} in at most {@code width}, in its own order on the screen. */
    public static FormattedCharSequence line(Font font, FormattedText text, int width) {
        if (font.width(text) <= width) return Language.getInstance().getVisualOrder(text);
        // Room is left for the ellipsis; a width narrower than the ellipsis keeps no text but
        // still ends in it.
        FormattedText cut = font.substrByWidth(text, Math.max(0, width - font.width(ELLIPSIS)));
        return Language.getInstance().getVisualOrder(
                FormattedText.composite(cut, FormattedText.of(ELLIPSIS)));
    }

    public static FormattedCharSequence line(Font font, String text, int width) {
        return line(font, FormattedText.of(text), width);
    }

    public static String plain(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        // Same cut as line(), for unstyled strings.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ELLIPSIS))) + ELLIPSIS;
    }

    /** A short form of a count, such as 1.2k, 34k, 5.6M or 1.2B. */
    public static String count(int n) {
        if (n < 1_000) return String.valueOf(n);
        // One decimal truncated, not rounded: 1999 gives 1.9k.
        if (n < 10_000) return (n / 1_000) + "." + (n / 100 % 10) + "k";
        if (n < 100_000) return (n / 1_000) + "k";
        // Values 100,000 to 999,999 also land here and print as 0.xM, e.g. 250,000 gives 0.2M.
        if (n < 10_000_000) return (n / 1_000_000) + "." + (n / 100_000 % 10) + "M";
        if (n < 100_000_000) return (n / 1_000_000) + "M";
        // Every int from 100 million up reads as billions, e.g. 150,000,000 gives 0.1B.
        return (n / 1_000_000_000) + "." + (n / 100_000_000 % 10) + "B";
    }

    /** How many lines {@code text} takes at {@code width}, at least one. */
    public static int count(Font font, FormattedText text, int width) {
        // An empty text splits into no lines but still counts as one.
        return Math.max(1, font.getSplitter().splitLines(text, width, Style.EMPTY).size());
    }

    /**
     * The first {@code max} lines of {@code text} at {@code width}, each in its own order on the
     * screen; if more follow, the last kept line carries the rest, cut with an ellipsis.
     */
    public static List<FormattedCharSequence> lines(Font font, FormattedText text, int width, int max) {
        List<FormattedText> parts = font.getSplitter().splitLines(text, width, Style.EMPTY);
        List<FormattedCharSequence> out = new ArrayList<>();
        // A max below one still keeps one line.
        int keep = Math.max(1, max);
        for (int i = 0; i < Math.min(parts.size(), keep); i++) {
            // Only the last kept line becomes a tail, and only when there is more text after it.
            out.add(i == keep - 1 && parts.size() > keep
                    ? tail(font, parts, i, width)
                    : Language.getInstance().getVisualOrder(parts.get(i)));
        }
        return out;
    }

    /** The rest of {@code lines} from {@code from}, joined with spaces and cut to width with an ellipsis. */
    public static FormattedCharSequence tail(Font font, List<? extends FormattedText> lines, int from, int width) {
        List<FormattedText> rest = new ArrayList<>();
        for (int k = from; k < lines.size(); k++) {
            // Spaces are put back between lines, since the splitter drops the break between
            // wrapped lines.
            if (k > from) rest.add(FormattedText.of(" "));
            rest.add(lines.get(k));
        }
        FormattedText cut = font.substrByWidth(FormattedText.composite(rest),
                Math.max(0, width - font.width(ELLIPSIS)));
        return Language.getInstance().getVisualOrder(
                FormattedText.composite(cut, FormattedText.of(ELLIPSIS)));
    }

    /** Like {@link #tail}, for lines that are already laid out for drawing. */
    public static FormattedCharSequence tailOfDrawn(Font font, List<FormattedCharSequence> lines, int from, int width) {
        List<FormattedText> texts = new ArrayList<>();
        lines.forEach(line -> texts.add(TextFit.text(line)));
        return tail(font, texts, from, width);
    }

    /** A laid-out line back as text, keeping its style runs. */
    public static FormattedText text(FormattedCharSequence line) {
        MutableComponent out = Component.empty();
        StringBuilder run = new StringBuilder();
        // A one-element array because the lambda can only change state it captures through a
        // reference.
        Style[] style = {null};
        line.accept((index, at, codePoint) -> {
            // A run is closed whenever the style changes, so adjacent characters with equal styles
            // stay as one literal.
            if (style[0] != null && !at.equals(style[0])) {
                out.append(Component.literal(run.toString()).withStyle(style[0]));
                run.setLength(0);
            }
            style[0] = at;
            run.appendCodePoint(codePoint);
            return true;
        });
        // The final run is closed here, since the loop only closes a run when a new style begins.
        if (!run.isEmpty()) out.append(Component.literal(run.toString()).withStyle(style[0]));
        return out;
    }

    /** Whether {@code text} is more lines than {@code max} at {@code width}, without drawing it. */
    public static boolean cut(Font font, FormattedText text, int width, int max) {
        // Unlike count(), empty text is zero lines here.
        return font.getSplitter().splitLines(text, width, Style.EMPTY).size() > max;
    }

    /**
     * Draws the parts wrapped at {@code width}, each in its colour, from {@code y} down to
     * {@code bottom}; the last line that fits carries the rest with an ellipsis.
     * Returns whether anything was cut.
     */
    public static boolean draw(GuiGraphicsExtractor graphics, Font font, List<? extends Component> parts,
            List<Integer> colours, int x, int y, int width, int bottom, int pitch) {
        List<FormattedText> lines = new ArrayList<>();
        List<Integer> lineColours = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            for (FormattedText line : font.getSplitter().splitLines(parts.get(i), width, Style.EMPTY)) {
                lines.add(line);
                lineColours.add(colours.get(i));
            }
        }
        // Lines fit while their 8-pixel glyph stays above bottom: y 10, bottom 40, pitch 10 gives
        // (40 - 8 - 10) / 10 + 1 = 3.
        int room = Math.max(0, (bottom - 8 - y) / pitch + 1);
        int ly = y;
        for (int i = 0; i < Math.min(room, lines.size()); i++) {
            // The last line that fits carries every remaining line, joined and cut to width.
            FormattedCharSequence line = i == room - 1 && lines.size() > room
                    ? tail(font, lines, i, width)
                    : Language.getInstance().getVisualOrder(lines.get(i));
            graphics.text(font, line, x, ly, lineColours.get(i), false);
            ly += pitch;
        }
        // True only when lines were dropped, not when a single line is merely wide.
        return lines.size() > room;
    }

    /**
     * The parts wrapped at 200 pixels into plain lines, the first gold and the rest gray.
     */
    public static List<Component> whole(Font font, List<? extends Component> parts) {
        List<Component> out = new ArrayList<>();
        for (Component part : parts) {
            for (FormattedCharSequence line : font.split(part, 200)) {
                // Styles are dropped; gold marks only the first line across all parts, not the
                // first of each part.
                out.add(Component.literal(plain(line))
                        .withStyle(out.isEmpty() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            }
        }
        return out;
    }

    /** {@code text} wrapped into styled lines at {@code width}. */
    public static List<Component> wrap(Font font, Component text, int width) {
        // Text that fits is returned as is, keeping its original component.
        if (font.width(text) <= width) return List.of(text);
        List<Component> out = new ArrayList<>();
        for (FormattedText part : font.getSplitter().splitLines(text, width, Style.EMPTY)) {
            MutableComponent row = Component.empty();
            // Each style run of the wrapped line becomes its own literal, so colours survive the
            // split.
            part.visit((style, words) -> {
                row.append(Component.literal(words).withStyle(style));
                return Optional.empty();
            }, Style.EMPTY);
            out.add(row);
        }
        return out;
    }

    /** The characters of a laid-out line, without styles. */
    public static String plain(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        line.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
