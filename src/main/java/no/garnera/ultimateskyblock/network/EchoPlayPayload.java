/*
 * Carries the id of one echo clip to play, encoded as a single length-prefixed UTF-8 string.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks to play one echo clip by id. */
public record EchoPlayPayload(String id) implements CustomPacketPayload {

    public static final Type<EchoPlayPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "echo_play"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EchoPlayPayload> CODEC =
            CustomPacketPayload.codec(EchoPlayPayload::write, EchoPlayPayload::read);

    /**
     * The reader is static because it builds the record, while write is an instance method that
     * sends this record's id.
     */
    private static EchoPlayPayload read(RegistryFriendlyByteBuf buf) {
        return new EchoPlayPayload(buf.readUtf(64));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // An id over 64 characters throws here, matching the read limit.
        buf.writeUtf(id, 64);
    }

    @Override
    public Type<EchoPlayPayload> type() {
        return TYPE;
    }
}
