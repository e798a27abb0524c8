// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils: joining components; for the host's printing, the
// commands a text's clickable parts run.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public final class ComponentUtils {
    private ComponentUtils() {}

    public static MutableComponent formatList(Collection<? extends Component> values, Component separator) {
        return formatList(values, separator, c -> c);
    }

    public static <T> MutableComponent formatList(Collection<? extends T> values, Component separator, Function<T, Component> toComponent) {
        // This always builds a new empty parent; the game returns an empty component for no values
        // and a copy of the element for one.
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

    /** The text's commands, as the host prints them after it: " (click: /command)" for each command a part of it runs when clicked. */
    public static String clickCommands(Component text) {
        Set<String> commands = new LinkedHashSet<>();
        text.visit((style, part) -> {
            if (!part.isEmpty() && style.getClickEvent() instanceof ClickEvent.RunCommand run) commands.add(run.command());
            return Optional.empty();
        }, Style.EMPTY);
        StringBuilder out = new StringBuilder();
        for (String command : commands) out.append(" (click: /").append(command.startsWith("/") ? command.substring(1) : command).append(')');
        return out.toString();
    }
}
