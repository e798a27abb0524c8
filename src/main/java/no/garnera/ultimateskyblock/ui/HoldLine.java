package no.garnera.ultimateskyblock.ui;

import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * The line shown when an action is refused because an event holds the player. The event's name
 * comes from a lang key.
 */
public final class HoldLine {
    /** The events that have their own name key. */
    private static final Set<String> HOLDERS = Set.of(
            "red_moon", "raid", "hall_defence", "eater_fight", "eaten_islet");

    private HoldLine() {}

    /** The event's name, or the "other" name for events without their own key. */
    public static Component name(String holderEventId) {
        // Unknown or null event ids fall back to the shared "other" key, so every refusal has a
        // name to show.
        return Component.translatable("hold.ultimateskyblock.name."
                + (holderEventId != null && HOLDERS.contains(holderEventId) ? holderEventId : "other"));
    }

    /** The refusal sentence naming the holding event. */
    public static Component of(String holderEventId) {
        return Component.translatable("hold.ultimateskyblock.refused", name(holderEventId));
    }
}
