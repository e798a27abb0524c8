package no.garnera.ultimateskyblock.client;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Adds a line naming where an item comes from to its tooltip, taken from the sources
 * index. Items the index does not know get no line.
 */
public final class ClientSources {
    /** Past this many lines the tip is long, and the line is not added. */
    static final int MAX_LINES = 12;

    private ClientSources() {
    }

    /** Cache the line per item type: tooltips are built often, the index asked once. */
    private static final java.util.Map<Item, java.util.Optional<Component>> LINES =
            new java.util.concurrent.ConcurrentHashMap<>();

    public static void register() {
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> tooltip(stack, lines));
    }

    static void tooltip(ItemStack stack, List<Component> lines) {
        if (!no.garnera.ultimateskyblock.client.ClientSession.skyblock()
                || !no.garnera.ultimateskyblock.client.ClientConfig.get().sourceLines) {
            return;
        }
        // An already-crowded tip gets no extra line.
        if (lines.size() > MAX_LINES) {
            return;
        }
        // A tip that already carries one of the mod's own lines gets no source line.
        if (hasVoidhomeLine(lines)) {
            return;
        }
        // Below the name (index 0).
        line(stack.getItem()).ifPresent(line -> lines.add(Math.min(1, lines.size()), line));
    }

    /** Whether any line after the name is one of the mod's own translatable lines. */
    static boolean hasVoidhomeLine(List<Component> lines) {
        // Starts at 1, so a mod key in the item name alone does not block the line.
        for (int i = 1; i < lines.size(); i++) {
            if (voidhome(lines.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean voidhome(Component line) {
        // A mod line is recognised by ".ultimateskyblock." in its translation key, here or
        // in any sibling.
        if (line.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                && t.getKey().contains(".ultimateskyblock.")) {
            return true;
        }
        for (Component part : line.getSiblings()) {
            if (voidhome(part)) {
                return true;
            }
        }
        return false;
    }

    static java.util.Optional<Component> line(Item item) {
        // Optional.empty is cached too, so items the index does not know are looked up only once.
        return LINES.computeIfAbsent(item, i -> no.garnera.ultimateskyblock.ui.SourcesIndex
                .shared().line(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(i).toString())
                .map(text -> Component.translatable("source.ultimateskyblock.line", text)
                        .withStyle(ChatFormatting.GRAY)));
    }
}
