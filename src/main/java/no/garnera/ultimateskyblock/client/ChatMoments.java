package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.network.MomentPayload;

import org.jspecify.annotations.Nullable;

/**
 * Chat callouts sent by the server, shown in the vanilla chat when the client
 * config allows their rarity. The last one shown is kept.
 */
public final class ChatMoments {
    /**
     * Volatile because the receiver writes it on the network path and readers may be on another
     * thread.
     */
    private static volatile @Nullable Component last;

    private ChatMoments() {}

    /** The most recently shown callout. */
    public static @Nullable Component last() {
        return last;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MomentPayload.TYPE, (payload, context) -> {
            // Filtered callouts are neither shown nor remembered, so last() only ever holds a
            // shown one.
            if (!ClientConfig.get().showsMoment(payload.rarity().id())) return;
            last = payload.text();
            context.client().gui.chatListener().handleSystemMessage(payload.text(), false);
        });
    }
}
