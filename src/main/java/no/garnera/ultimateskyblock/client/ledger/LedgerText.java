package no.garnera.ultimateskyblock.client.ledger;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

import no.garnera.ultimateskyblock.client.ui.TextFit;

/**
 * The Ledger's text treatment. Body copy is colour-remapped per ground: every authored
 * chat colour is bucketed into a role (text, aqua, ok, dim, no, purple, gilt) and each
 * role is drawn in the ground's own colour. Copy over the dark and lit grounds is drawn
 * with a shadow; copy on paper is not.
 */
final class LedgerText {
    /** What body copy is drawn over; each ground has its own colour ladder. */
    enum Ground {
        /** Over the darkened world. */
        DARK,
        /** Over the brightened world; only ok and aqua keep a colour of their own. */
        LIT,
        /** Over the parchment; colours mapped to dark inks. */
        PAPER
    }

    private LedgerText() {
    }

    /** The body-copy colour for the ground; lines that set no colour of their own take this. */
    static int base(Ground ground) {
        // The paper value matches the fallback ink used in map(), so uncoloured and
        // unknown-coloured copy on paper look the same.
        return ground == Ground.PAPER ? 0xFF2A1C15 : 0xFFE8DDBE;
    }

    /** Everything but the paper ground is drawn with a drop shadow. */
    static boolean shadow(Ground ground) {
        return ground != Ground.PAPER;
    }

    /** Re-colours every styled run of `text` for the ground (see {@link #map}). */
    static Component remap(Component text, Ground ground) {
        MutableComponent out = Component.empty();
        // Each styled run keeps its other style attributes; only its colour is replaced. The
        // visitor returns empty so every run is visited.
        text.visit((style, plain) -> {
            out.append(Component.literal(plain).withStyle(restyle(style, ground)));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    private static Style restyle(Style style, Ground ground) {
        TextColor colour = style.getColor();
        // A run with no authored colour becomes -1, so the result can stay colourless and inherit
        // the colour it is drawn in.
        int rgb = colour == null ? -1 : colour.getValue();
        int mapped = map(rgb, ground);
        // The mapped colours carry a 0xFF alpha byte; TextColor takes plain RGB, so the alpha byte
        // is masked off.
        return style.withColor(mapped == -1 ? null : TextColor.fromRgb(mapped & 0xFFFFFF));
    }

    /**
     * Maps ONE colour (or {@code -1} for "no authored colour") to its role's colour on
     * the given ground -- the function {@link #remap} applies to every run.
     * {@code -1} in, {@code -1} (draw {@link #base}) out.
     */
    static int map(int rgb, Ground ground) {
        // Any negative input counts as "no colour", not just -1.
        if (rgb < 0) {
            return -1;
        }
        // Alpha is ignored for bucketing, so 0xFF55FF55 and 0x55FF55 both land in "ok".
        int body = rgb & 0xFFFFFF;
        // Bucket the chat colour into a role...
        String role = switch (body) {
            // These are the sixteen standard chat colours in pairs; black and white both count as
            // plain text.
            case 0x000000, 0xFFFFFF -> "text";
            case 0x0000AA, 0x00AAAA, 0x5555FF, 0x55FFFF -> "aqua";
            case 0x00AA00, 0x55FF55 -> "ok";
            case 0x555555, 0xAAAAAA -> "dim";
            case 0xAA0000, 0xFF5555 -> "no";
            case 0xAA00AA, 0xFF55FF -> "purple";
            case 0xFFAA00, 0xFFFF55 -> "gilt";
            default -> "";
        };
        // Colours outside the chat palette keep their own value on the dark and lit grounds. On
        // paper they are forced to the dark ink, since a light colour would be unreadable.
        if (role.isEmpty()) {
            // Any other colour passes through unchanged, except on paper.
            return ground == Ground.PAPER ? 0xFF2A1C15 : rgb;
        }
        // ...and draw the role in the ground's colour.
        return switch (ground) {
            // The default branch covers "text"; it uses the same value as base() for DARK.
            case DARK -> switch (role) {
                case "ok" -> 0xFF9CFF3C;
                case "no" -> 0xFFFF9A9A;
                case "gilt" -> 0xFFEBCB6A;
                case "dim" -> 0xFFCDBE9B;
                case "aqua" -> 0xFF55FFFF;
                case "purple" -> 0xFFFF80FF;
                default -> 0xFFE8DDBE;
            };
            // On the lit ground everything except ok and aqua collapses to the body colour, so
            // dim, no, purple and gilt lose their distinction.
            case LIT -> switch (role) {
                case "ok" -> 0xFF9CFF3C;
                case "aqua" -> 0xFF55FFFF;
                default -> 0xFFE8DDBE;
            };
            // Paper has only a few inks, so several roles share one: no and purple share the red
            // ink, gilt and aqua share the blue ink.
            case PAPER -> switch (role) {
                case "ok" -> 0xFF1F4A2A;
                case "no", "purple" -> 0xFF7E2E22;
                case "gilt", "aqua" -> 0xFF2C356B;
                default -> 0xFF2A1C15;
            };
        };
    }

    /** The one-line fit -- see {@link TextFit}. */
    static FormattedCharSequence fit(Font font, Component text, int width) {
        return TextFit.line(font, text, width);
    }

    /** Whether a one-line label fits the width whole. */
    static boolean fits(Font font, Component text, int width) {
        // Unlike fit(), this only measures and never trims; a width exactly equal to the limit
        // counts as fitting.
        return font.width(text) <= width;
    }

    /** Word-wrapped, colour-remapped lines for a wrapping body. */
    static List<FormattedCharSequence> lines(Font font, Component text, int width, Ground ground) {
        // Remapping happens before wrapping, so every wrapped line already carries the ground's
        // colours.
        return font.split(remap(text, ground), width);
    }

    /** The visible text of a line with styling stripped. */
    static String plain(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        // Returning true keeps the walk going to the end of the line.
        line.accept((i, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** Draws one body line on the ground, in its base colour and shadow. */
    static void draw(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence line,
            int x, int y, Ground ground) {
        // Runs that remap() left colourless take base(ground); runs with a colour keep it.
        graphics.text(font, line, x, y, base(ground), shadow(ground));
    }
}
