// Stand-in for Minecraft's net.minecraft.network.chat.contents.KeybindContents: a key binding's name, shown as the key
// it is bound to once the client has set the resolver (KeyMapping), else as the binding's name.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

public record KeybindContents(String name) implements ComponentContents {
    public static java.util.function.UnaryOperator<String> resolver = name -> name;

    public String getName() { return name; }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(resolver.apply(name)); }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, resolver.apply(name));
    }
}
