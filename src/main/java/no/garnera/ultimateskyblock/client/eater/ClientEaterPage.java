package no.garnera.ultimateskyblock.client.eater;

import java.util.List;

import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.eater.PageRules;

/**
 * Client-side view of the Eater page the server sent most recently.
 */
public final class ClientEaterPage {
    private ClientEaterPage() {}

    /** The line ids of the current page. */
    public static List<String> lines() {
        // The list comes from the page last set in EaterClient; it is empty before the first page
        // arrives and again after a disconnect.
        return EaterClient.page().lines();
    }

    /** The page's title, or a fallback translation key when the title is empty. */
    public static String titleKey() {
        String title = EaterClient.page().title();
        return title.isEmpty() ? "eater.ultimateskyblock.page.title.unnamed" : title;
    }

    /** Whether there is anything to draw. */
    public static boolean present() {
        return !lines().isEmpty();
    }

    /** The component a line's id draws as, resolved against the client's own language. */
    public static Component text(String lineId) {
        // No text is held on the client: PageRules maps the id to a key, and that key is
        // translated locally.
        return Component.translatable(PageRules.key(lineId));
    }
}
