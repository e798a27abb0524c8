// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour, text formats and click/hover events of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.Identifier;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final Identifier font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, Identifier font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public String getInsertion() { return insertion; }
    public Identifier getFont() { return font; }
    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion, font); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion, font); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion, font); }
    public Style withInsertion(String s) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s, font); }
    public Style withFont(Identifier f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, f); }
    /**
     * Ignores the argument and returns this; Minecraft's Style stores the shadow colour and
     * compares it in equals.
     */
    public Style withShadowColor(int argb) { return this; }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyLegacyFormat(ChatFormatting f) {
        return f.isColor() ? EMPTY.withColor(f) : applyFormat(f);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style over the given parent: fields unset here come from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    Boolean boldRaw() { return bold; }
    Boolean italicRaw() { return italic; }
    Boolean underlinedRaw() { return underlined; }
    Boolean strikethroughRaw() { return strikethrough; }
    Boolean obfuscatedRaw() { return obfuscated; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font));
    }

    @Override public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /**
     * Prints only colour, bold, italic, underlined and the events, fewer fields than Minecraft's
     * Style shows.
     */
    @Override public String toString() {
        return "{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
