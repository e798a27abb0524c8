package no.garnera.ultimateskyblock.client;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

/**
 * Remembers the last hint this client showed, so it can be shown again.
 */
public final class ClientHints {
    private static final String PREFIX = "hint.ultimateskyblock.";
    private static @Nullable Component last;

    private ClientHints() {
    }

    /** Called whenever a popup shows; only our own hints are remembered. */
    public static void seen(Component title, Component line) {
        // Only titles whose translation key starts with PREFIX are kept, and it is the line that
        // is stored, not the title.
        if (title.getContents() instanceof TranslatableContents contents
                && contents.getKey().startsWith(PREFIX)) {
            last = line;
        }
    }

    public static @Nullable Component last() {
        return last;
    }

    public static void clear() {
        last = null;
    }
}
