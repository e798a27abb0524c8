// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: the payload types (and their codecs) each direction may carry.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");

    private final String name;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Payloads the server sends to clients. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Payloads clients send to the server. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (type == null || codec == null) throw new NullPointerException("payload type or codec is null (" + name + ")");
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("payload type already registered for " + name + ": " + type);
        }
    }

    public boolean contains(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }

    /** The codec registered for the type, or null. */
    public StreamCodec<? super B, ?> codec(CustomPacketPayload.Type<?> type) {
        return codecs.get(type);
    }
}
