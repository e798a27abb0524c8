// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: server receivers; sending to a player logs it in SENT and runs the client receiver in this process.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** One payload sent to one player. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {}

    /** Most entries SENT keeps; the oldest are dropped past it. */
    public static final int SENT_LIMIT = 10_000;
    /** Every payload sent to a player, oldest first, for a launcher to print or inspect. */
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<>());

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** Registers the server's receiver for a serverbound payload type; false if one is already there. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.remove(type);
    }

    /** True when the type is registered clientbound and the player has a connection (a fake player has none). */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return !(player instanceof FakePlayer) && PayloadTypeRegistry.clientboundPlay().contains(type);
    }

    /** Records the payload in SENT and hands it to the client receiver registered for its type, if any (see below). */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player == null) throw new NullPointerException("player");
        CustomPacketPayload.Type<?> type = payload.type();
        if (!PayloadTypeRegistry.clientboundPlay().contains(type)) {
            throw new IllegalArgumentException("payload type not registered clientbound: " + type);
        }
        synchronized (SENT) {
            if (SENT.size() >= SENT_LIMIT) SENT.remove(0);
            SENT.add(new Sent(player, payload));
        }
        // The one client of this process plays as ClientPlayNetworking.connectedAs, over that player's connection (a
        // respawned player takes it over); while that is unset, every player's payloads reach the client receivers.
        ServerPlayer client = ClientPlayNetworking.connectedAs;
        if (client == null || client == player || client.connection != null && client.connection == player.connection) ClientPlayNetworking.deliver(payload);
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    /** Called by ClientPlayNetworking.send: runs the server receiver for the payload's type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new Context(player));
        return true;
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a server receiver gets besides the payload: the sending player, its server and a way to answer. */
    public static final class Context {
        private final ServerPlayer player;

        public Context(ServerPlayer player) {
            this.player = player;
        }

        public ServerPlayer player() {
            return player;
        }

        public MinecraftServer server() {
            return player.getServer();
        }

        public PacketSender responseSender() {
            return getSender(player);
        }
    }
}
