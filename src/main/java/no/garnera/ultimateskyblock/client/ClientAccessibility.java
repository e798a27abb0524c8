package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.network.AccessibilityPayload;

/**
 * Sends the client's reduced-flash and timing-assist preferences to the server
 * when joining.
 */
public final class ClientAccessibility {
    private ClientAccessibility() {}

    public static void register() {
        // Sent on every join, including reconnects to another server.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> send());
    }

    /**
     * Sends the current preferences if the server accepts them. Joining sends them
     * by itself; this also serves a change of them mid-session.
     */
    public static void send() {
        // Servers without the payload get nothing, so no unknown packet is sent.
        if (ClientPlayNetworking.canSend(
                AccessibilityPayload.TYPE)) {
            var config = ClientConfig.get();
            ClientPlayNetworking.send(
                    new AccessibilityPayload(config.reduceFlashes, config.timingAssist));
        }
    }
}
