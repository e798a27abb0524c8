// Stand-in for Minecraft's net.minecraft.util.StringUtil: string helpers.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    public static boolean isAllowedChatCharacter(int c) { return c != 167 && c >= 32 && c != 127; }

    public static String filterText(String text) { return filterText(text, false); }

    public static String filterText(String text, boolean multiline) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(c -> {
            if (isAllowedChatCharacter(c)) sb.appendCodePoint(c);
            else if (multiline && c == '\n') sb.append('\n');
        });
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isBlank(String s) { return s == null || s.isBlank(); }

    public static String truncateStringIfNecessary(String s, int max, boolean ellipsis) {
        if (s.length() <= max) return s;
        return ellipsis && max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, max);
    }
}
