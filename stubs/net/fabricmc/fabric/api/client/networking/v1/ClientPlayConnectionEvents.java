// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents: the client joins or leaves a server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    /**
     * Fabric API also has an INIT event, fired before JOIN, but this stub has only JOIN and
     * DISCONNECT.
     */
    public static final Event<Join> JOIN = EventFactory.create(listeners -> (handler, sender, client) -> {
        for (Join l : listeners) l.onPlayReady(handler, sender, client);
    });
    public static final Event<Disconnect> DISCONNECT = EventFactory.create(listeners -> (handler, client) -> {
        for (Disconnect l : listeners) l.onPlayDisconnect(handler, client);
    });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
