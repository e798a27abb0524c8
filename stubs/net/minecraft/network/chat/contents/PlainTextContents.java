// Stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new LiteralContents(text);
    }

    @Override default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(text()); }

    @Override default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }

    record LiteralContents(String text) implements PlainTextContents {
        @Override public String toString() { return "literal{" + text + "}"; }
    }
}
