// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: an RGB text colour, maybe named after a legacy format.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    public static TextColor parseColor(String s) {
        // A hex part that is not a number throws NumberFormatException in this stub, unlike
        // Minecraft, which reports the parse failure without throwing.
        if (s.startsWith("#")) return fromRgb(Integer.parseInt(s.substring(1), 16));
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : String.format(java.util.Locale.ROOT, "#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return Integer.hashCode(value); }
    @Override public String toString() { return serialize(); }
}
