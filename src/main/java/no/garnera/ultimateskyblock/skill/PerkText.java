package no.garnera.ultimateskyblock.skill;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.FieldText;

/**
 * Renders a perk's details from the config: {@code {field}} reads a {@link SkyblockConfig} value (or
 * {@code {field[0]}} an array element), {@code {field*60}} / {@code {field/2}} scale it, and
 * {@code {chance?Always}} shows the word instead of the number when the value is 0.
 */
public final class PerkText {
    private PerkText() {}

    // {field}, {field[0]}, {field*60}, {field/2}, etc.
    private static final Pattern VALUE =
            Pattern.compile("\\{([A-Za-z][A-Za-z0-9]*)(?:\\[(\\d+)\\])?(?:([/*])(\\d+))?(?:\\?([A-Za-z ]+))?\\}");

    /** A value as plain text: whole numbers without a ".0" (80, not 80.0), fractions kept (2.5). */
    static String format(double value, String zeroWord) {
        // The zero word replaces only an exact 0.0, and only when the reference carried a "?word"
        // suffix.
        if (value == 0.0 && zeroWord != null) return zeroWord;
        // BigDecimal.valueOf goes through Double.toString, so 80.0 becomes "80" after stripping
        // zeros and 2.5 stays "2.5"; a NaN or infinite value would throw here.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** Resolve the {@code {field}} references in a perk's lang text from the live config. */
    public static String render(String text) {
        Matcher m = VALUE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            try {
                var field = SkyblockConfig.class.getField(m.group(1));
                Object value = field.get(SkyblockConfig.get());
                // The index applies to any array type, primitive or boxed, through reflection; an
                // index past the end throws and is reported as an invalid reference.
                if (m.group(2) != null) value = Array.get(value, Integer.parseInt(m.group(2)));
                // A non-numeric field fails this cast, and the failure surfaces as an invalid
                // reference rather than being printed raw.
                double number = ((Number) value).doubleValue();
                if (m.group(3) != null)
                    number = m.group(3).equals("*")
                            ? number * Integer.parseInt(m.group(4))
                            : number / Integer.parseInt(m.group(4));
                // The formatted number has no '$' or '\' in it, so it is safe as an
                // appendReplacement replacement string.
                m.appendReplacement(out, format(number, m.group(5)));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // Any bad reference aborts the whole render instead of leaving the placeholder, so
                // a typo in lang text fails loudly.
                throw new IllegalStateException("Invalid perk text reference: " + m.group(), ex);
            }
        }
        // Text after the last match, or the whole text when nothing matched, is copied through
        // unchanged.
        m.appendTail(out);
        return out.toString();
    }

    /** A perk's rendered description. */
    public static Component details(Perk perk) {
        // The translatable key is resolved to plain text before the placeholders are filled, since
        // render works on strings.
        return Component.literal(render(FieldText.text(Component.translatable("perk.ultimateskyblock." + perk.id() + ".desc"))));
    }

    /** A perk's rendered honing text. */
    public static String honed(Perk perk) {
        return render(FieldText.text(Component.translatable("perk.ultimateskyblock." + perk.id() + ".honed")));
    }
}
