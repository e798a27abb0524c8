package no.garnera.ultimateskyblock.client.echo;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.network.EchoSettingPayload;

/**
 * Tells the server whether this client auto-plays letter voices, on join and
 * whenever the setting changes.
 */
public final class EchoSettings {
    private EchoSettings() {}

    public static void register() {
        // Sent on every join, so each server learns the setting without waiting for it to change.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> changed());
    }

    /** Send the current setting, if the server accepts it. */
    public static void changed() {
        // A server without the receiver for this payload is simply not told.
        if (ClientPlayNetworking.canSend(EchoSettingPayload.TYPE)) {
            ClientPlayNetworking.send(new EchoSettingPayload(ClientConfig.get().autoPlayLetterVoices));
        }
    }
}
