// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: client receivers; sending runs the server receiver as connectedAs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** The server-side player this process's client plays as; set by the launcher when the client joins, null when not in game. */
    public static volatile ServerPlayer connectedAs;

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** Registers the client's receiver for a clientbound payload type; false if one is already there. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.remove(type);
    }

    /** True when in game and the server registered the type serverbound and has a receiver for it. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connectedAs != null && PayloadTypeRegistry.serverboundPlay().contains(type) && ServerPlayNetworking.hasReceiver(type);
    }

    /** Hands the payload to the server receiver registered for its type, as the player in connectedAs. */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = connectedAs;
        if (player == null) throw new IllegalStateException("Cannot send packets when not in game");
        if (!PayloadTypeRegistry.serverboundPlay().contains(payload.type())) {
            throw new IllegalArgumentException("payload type not registered serverbound: " + payload.type());
        }
        // The server receiver runs at once on the calling thread, with the payload object itself
        // and no connection, unlike Fabric API, which encodes the payload and sends it to the
        // server.
        ServerPlayNetworking.deliver(player, payload);
    }

    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    /** Called by ServerPlayNetworking.send: runs the client receiver for the payload's type, if there is one. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new Context());
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a client receiver gets besides the payload: the client, its player and a way to answer. */
    public static final class Context {
        public Minecraft client() {
            return Minecraft.getInstance();
        }

        public LocalPlayer player() {
            return Minecraft.getInstance().player;
        }

        public PacketSender responseSender() {
            return getSender();
        }
    }
}
