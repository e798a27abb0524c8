// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils: joining components.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public final class ComponentUtils {
    private ComponentUtils() {}

    public static MutableComponent formatList(Collection<? extends Component> values, Component separator) {
        return formatList(values, separator, c -> c);
    }

    public static <T> MutableComponent formatList(Collection<? extends T> values, Component separator, Function<T, Component> toComponent) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T v : values) {
            if (!first) out.append(separator);
            first = false;
            out.append(toComponent.apply(v));
        }
        return out;
    }

    public static <T> MutableComponent formatList(Collection<? extends T> values, Function<T, Component> toComponent) {
        return formatList(values, Component.literal(", ").withStyle(net.minecraft.ChatFormatting.GRAY), toComponent);
    }

    public static MutableComponent wrapInSquareBrackets(Component c) {
        return Component.translatable("chat.square_brackets", c);
    }
}
