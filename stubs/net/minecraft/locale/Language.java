// Stand-in for Minecraft's net.minecraft.locale.Language: translation strings by key. The default instance is empty
// (the mod ships no lang files); inject() puts another in place.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    /**
     * Starts empty, so lookups return their key; the game starts with its bundled English strings.
     */
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** A language backed by a map of key to format string. */
    public static Language fromMap(Map<String, String> strings) {
        Map<String, String> copy = new ConcurrentHashMap<>(strings);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
            @Override public boolean isDefaultRightToLeft() { return false; }
        };
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    /**
     * Keeps runs in logical order, unlike the game, which reorders right-to-left text here.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, s) -> {
            parts.add(FormattedCharSequence.forward(s, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> lines) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText t : lines) out.add(getVisualOrder(t));
        return out;
    }
}
