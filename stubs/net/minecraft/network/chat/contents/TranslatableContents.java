// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with arguments,
// rendered through Language ("%s" and "%1$s" take the arguments). A key the language lacks renders as the fallback
// or the key, followed by the rendered arguments in brackets when there are any.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    private List<FormattedText> decompose() {
        Language lang = Language.getInstance();
        List<FormattedText> parts = new ArrayList<>();
        // For a key the language lacks, this stub shows the fallback or key followed by the
        // arguments in brackets; Minecraft instead uses the fallback, or else the key, as the
        // format string and fills its placeholders with the arguments.
        if (!lang.has(key)) {
            parts.add(FormattedText.of(fallback != null ? fallback : key));
            if (args.length > 0) {
                parts.add(FormattedText.of("["));
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) parts.add(FormattedText.of(", "));
                    parts.add(arg(i));
                }
                parts.add(FormattedText.of("]"));
            }
            return parts;
        }
        String format = lang.getOrDefault(key);
        int next = 0;
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                lit.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                lit.append('%');
                i++;
            } else if (d == 's') {
                flush(parts, lit);
                parts.add(arg(next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    flush(parts, lit);
                    parts.add(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    lit.append(c);
                }
            } else {
                lit.append(c);
            }
        }
        flush(parts, lit);
        return parts;
    }

    private static void flush(List<FormattedText> parts, StringBuilder lit) {
        if (!lit.isEmpty()) {
            parts.add(FormattedText.of(lit.toString()));
            lit.setLength(0);
        }
    }

    private FormattedText arg(int i) {
        // An index with no matching argument gives empty text in this stub; Minecraft treats it as
        // a format error and shows the whole template unformatted.
        if (i < 0 || i >= args.length) return FormattedText.of("");
        Object a = args[i];
        return a instanceof Component c ? c : FormattedText.of(String.valueOf(a));
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText p : decompose()) {
            Optional<T> r = p.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText p : decompose()) {
            Optional<T> r = p.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
